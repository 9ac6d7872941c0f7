/*
 * Unit test of FriendListAdapter's sections, order and filter on hand-built UserEntity rows, with
 * no server. rows writes each item as label|name at the start of a section and as the bare name
 * elsewhere. That makes both the order and the section starts visible in one list.
 */
package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;

import com.teltaria.app.activity.fragment.friend.adapter.FriendLabelItem;
import com.teltaria.app.activity.fragment.friend.adapter.FriendListAdapter;
import com.teltaria.app.model.dao.UserEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class FriendRulesTest extends FriendsTestBase {

	private static UserEntity user(long id, String name, String remark, int intimate) {
		UserEntity u = new UserEntity();
		u.setId(id);
		u.setDisplayName(name);
		u.setRemark(remark);
		// Relation 2, the value NewFriendTest reads back after an accepted request.
		u.setRelation(2);
		u.setIs_intimate(intimate);
		return u;
	}

	private static List<String> rows(FriendListAdapter a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			FriendLabelItem item = (FriendLabelItem) a.getItem(i);
			out.add((a.isSectionStart(i) ? item.getLabel() + "|" : "") + item.getName());
		}
		return out;
	}

	/** LabelListViewAdapter + PinYin: intimate friends on top, then A–Z by pinyin of remark/name, others under "#" last; filter by name or pinyin. */
	@Test
	public void sectionsSortAndFilter() {
		FriendListAdapter a = new FriendListAdapter(RuntimeEnvironment.getApplication());
		List<UserEntity> l = new ArrayList<UserEntity>();
		l.add(user(1, "周杰", null, 0));
		l.add(user(2, "8号", null, 0));
		l.add(user(3, "bob", null, 0));
		l.add(user(4, "张三", "阿宝", 0));
		l.add(user(5, "Zed", null, 1));
		l.add(user(6, "赵六", null, 0));
		a.setData(l);
		// The top section's label is read from the adapter rather than written out.
		String top = a.getLabel(0);
		// The remark is shown first with the name in brackets. The second Z entry has no label
		// because it shares Z's section. The name that starts with a digit falls under # at the
		// end.
		assertEquals(List.of(top + "|Zed", "A|阿宝(张三)", "B|bob", "Z|赵六", "周杰", "#|8号"), rows(a));
		assertEquals(3, a.getPositionFromLabelIndex("Z"));
		// X has no section and maps to 3, the start of the Z section.
		assertEquals(3, a.getPositionFromLabelIndex("X"));

		// Matches by pinyin; the next filter matches by the name even though the remark is shown
		// first.
		a.filter("zhou");
		assertEquals(List.of("Z|周杰"), rows(a));
		a.filter("张");
		assertEquals(List.of("A|阿宝(张三)"), rows(a));
		a.resetData();
		assertEquals(6, a.getCount());
	}
}
