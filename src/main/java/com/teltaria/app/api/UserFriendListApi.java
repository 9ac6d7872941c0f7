/*
 * Reuses FriendListApi unchanged under a separate class name and adds no members.
 */
package com.teltaria.app.api;

public class UserFriendListApi extends FriendListApi {

}
