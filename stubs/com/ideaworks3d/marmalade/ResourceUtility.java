/*
 * Stand-in for the Marmalade loader's resource lookup: resolves the app's own resource id by its
 * type ("string", "drawable", ...) and name, 0 when there is none.
 */
package com.ideaworks3d.marmalade;

public class ResourceUtility
{
    public static int getResId(String strType, String strName)
    {
        LoaderActivity activity = LoaderActivity.m_Activity;
        return activity.getResources().getIdentifier(strName, strType, activity.getPackageName());
    }
}
