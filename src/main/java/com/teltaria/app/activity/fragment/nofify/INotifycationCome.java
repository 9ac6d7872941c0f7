/*
 * Callbacks for incoming friend, comment and meet notifications.
 */
package com.teltaria.app.activity.fragment.nofify;

public interface INotifycationCome {
	void receiveFriend();

	void receiveComment();

	void receiveMeet();
}
