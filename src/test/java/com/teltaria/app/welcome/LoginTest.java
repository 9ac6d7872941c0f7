package com.teltaria.app.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltaria.app.AppTestBase;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void phoneAndCodeLogInToMainActivity() {
		MainActivity main = login("13800000001");
		assertTrue(UserHelper.isLogin());
		UserEntity me = UserEntity.getUser(UserHelper.getCurrentUid());
		assertEquals("13800000001", me.getMobile());
		assertTrue(!main.isFinishing());
	}
}
