package valmefen.storybaby.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.PayEntity;

@RunWith(RobolectricTestRunner.class)
public class JsonMapperTest {

	@Test
	public void loginUserSurvivesTheRoundTripAppHelperMakes() {
		BabyEntity user = new BabyEntity();
		user.userId = "7";
		user.nickName = "小米";
		user.starLevel = 2.5;
		user.growCount = 12;
		user.isReg = true;
		user.payInfo = new PayEntity();
		user.payInfo.status = "1";

		BabyEntity read = (BabyEntity) JsonMapper.fromJson(JsonMapper.toJson(user), BabyEntity.class);

		assertEquals("7", read.userId);
		assertEquals("小米", read.nickName);
		assertEquals(2.5, read.starLevel, 0);
		assertEquals(12, read.growCount);
		assertEquals(true, read.isReg);
		assertEquals("1", read.payInfo.status);
		assertEquals("", read.expireTime);
	}
}
