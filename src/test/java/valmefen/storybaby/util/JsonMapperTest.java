/*
 * Checks that a bean holding an enum, an int array and a list of Chinese strings survives
 * JsonMapper.toJson followed by fromJson, comparing the array and the list.
 */
package valmefen.storybaby.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonMapperTest {
	public enum Mode { LIST, RANDOM }

	public static class Bean {
		/**
		 * Left at its default and never compared, so the enum only has to pass through without
		 * error.
		 */
		public Mode mode = Mode.RANDOM;
		public int[] ages;
		public ArrayList<String> names;
	}

	@Test
	public void aBeanWithAnEnumAnIntArrayAndAStringListComesBack() {
		Bean bean = new Bean();
		bean.ages = new int[] { 3, 5 };
		bean.names = new ArrayList<>(Arrays.asList("豆豆", "乐乐"));
		Bean back = (Bean) JsonMapper.fromJson(JsonMapper.toJson(bean), Bean.class);
		assertArrayEquals(bean.ages, back.ages);
		assertEquals(bean.names, back.names);
	}
}
