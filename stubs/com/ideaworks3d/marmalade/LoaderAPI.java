/*
 * Stand-in for the Marmalade loader's API: only getActivity, which gives the running loader
 * activity.
 */
package com.ideaworks3d.marmalade;

public class LoaderAPI
{
    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }
}
