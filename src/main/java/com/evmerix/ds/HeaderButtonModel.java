package com.evmerix.ds;

/**
 * One header button entry of the local buttons JSON, read through Gson.
 */
public class HeaderButtonModel {
}
