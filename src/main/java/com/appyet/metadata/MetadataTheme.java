/*
 * Theme entry of metadata.json; Gson fills fields from same-named keys.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
}
