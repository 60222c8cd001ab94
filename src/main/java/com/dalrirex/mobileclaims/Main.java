/*
 * Launchable activity that takes all of its behaviour from MainActivity unchanged.
 */
package com.dalrirex.mobileclaims;

public class Main extends MainActivity {}
