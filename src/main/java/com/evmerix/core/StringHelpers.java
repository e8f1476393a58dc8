/*
 * Chooses one of two URLs packed into a single pipe-separated string, according to the user type
 * reported by the authentication service.
 */
package com.evmerix.core;

import com.evmerix.okta.Authenication;

public class StringHelpers {

    public static String customURL(String sURL){
        String returnURL = sURL;

        // Inside a character class the pipe is literal, whereas a bare | in a regex means
        // alternation; "x|y" splits into the two parts "x" and "y".
        String delimiter = "[|]";
        String[] urlParts = returnURL.split(delimiter);

        String userGroups = null;
        if(Authenication.getInstance().oktaAuthService != null){
            userGroups = Authenication.getInstance().oktaAuthService.getUserType();
        }

        // Only an exact two-part string is resolved; "employee" users get the second part and
        // everyone else gets the first. A string with no pipe, or with more than one, is returned
        // unchanged.
        if(urlParts.length == 2){
            if(userGroups != null && userGroups.equalsIgnoreCase("employee")){
                returnURL = urlParts[1]; // Okta Employee.
            }else {
                returnURL = urlParts[0]; // Any other user.
            }
        }

        return returnURL;
    }

}
