/*
 * Holds the query, page token, sort order and page size used for one Drive file listing.
 */
package com.lanrebex.models;

public class DriveOptions {
    public String query;
    public String pageToken;
    public String orderBy;
    public int maxResult;
}
