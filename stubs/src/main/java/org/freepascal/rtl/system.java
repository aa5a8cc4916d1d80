// Stand-in for the FreePascal JVM runtime's system unit (org.freepascal.rtl), which can't be had
// here: the string, dynamic array and set helpers that the translated code calls.
package org.freepascal.rtl;

import java.lang.reflect.Array;
import java.util.EnumSet;

public final class system
{
	private system()
	{
	}

	/** Compares two strings, nil standing for the empty string; 0 when they are equal. */
	public static int fpc_unicodestr_compare_equal(String a, String b)
	{
		return (a == null ? "" : a).equals(b == null ? "" : b) ? 0 : 1;
	}

	/** Sets every element from start on to the empty string. */
	public static void fpc_initialize_array_unicodestring(String[] arr, int start)
	{
		for (int i = start; i < arr.length; i++)
			arr[i] = "";
	}

	/** Sets every element from start on to an empty dynamic array of its element type. */
	public static void fpc_initialize_array_dynarr(Object[] arr, int start)
	{
		Class<?> elem = arr.getClass().getComponentType().getComponentType();
		for (int i = start; i < arr.length; i++)
			arr[i] = Array.newInstance(elem, 0);
	}

	/** SetLength: copies what fits of the old array into the new one and returns the new one. */
	public static Object fpc_setlength_dynarr_generic(Object oldArr, Object newArr, boolean deepCopy, boolean init)
	{
		if (oldArr != null)
			System.arraycopy(oldArr, 0, newArr, 0, Math.min(Array.getLength(oldArr), Array.getLength(newArr)));
		return newArr;
	}

	/** Copies count elements of src from start (all of them for -1) into the start of dest. */
	public static void fpc_copy_shallow_array(Object src, Object dest, int start, int count)
	{
		if (src == null)
			return;
		if (start < 0)
			start = 0;
		if (count < 0)
			count = Array.getLength(src) - start;
		System.arraycopy(src, start, dest, 0, Math.min(count, Array.getLength(dest)));
	}

	public static <E extends Enum<E>> void fpc_enumset_copy(EnumSet<E> src, EnumSet<E> dest)
	{
		dest.clear();
		dest.addAll(src);
	}

	public static String fpc_uchar_to_unicodestr(char c)
	{
		return String.valueOf(c);
	}

	public static void fpc_unicodestr_concat(String[] dest, String a, String b)
	{
		dest[0] = (a == null ? "" : a) + (b == null ? "" : b);
	}

	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
			if (s != null)
				sb.append(s);
		dest[0] = sb.toString();
	}

	/** FillChar: sets the first count bytes of buf to value. */
	public static void fillchar(byte[] buf, int count, byte value)
	{
		java.util.Arrays.fill(buf, 0, Math.min(count, buf.length), value);
	}
}
