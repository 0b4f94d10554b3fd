/*
 * Plain data holder for one user, including type and linked list id.
 */
package com.jalvino.android.bmp.holders;

public class User {
    public long id;
    public String name;
    public String avatar;
    public String email;
    public int type;
    public long listId;
}
