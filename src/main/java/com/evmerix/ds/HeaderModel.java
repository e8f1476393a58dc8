package com.evmerix.ds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header buttons of the local buttons JSON, by locale.
 */
public class HeaderModel {
	public HashMap<String, ArrayList<HeaderButtonModel>> buttonsByLocale;
}
