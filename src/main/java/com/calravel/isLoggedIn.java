/*
 * Reports logged in whenever the Facebook SDK returns any non-null current access token.
 */
package com.calravel;

import com.facebook.AccessToken;

public class isLoggedIn {
    public static boolean isLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
          return accessToken != null; }
}
