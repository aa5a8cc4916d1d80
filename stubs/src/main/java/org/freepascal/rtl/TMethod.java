// Stand-in for the FreePascal JVM runtime's TMethod (org.freepascal.rtl), which can't be had here:
// a method pointer's code (the method found) and data (the instance or class it is called on).
package org.freepascal.rtl;

import java.lang.reflect.Method;

public class TMethod
{
	public Method code;
	public Object data;

	public TMethod()
	{
	}

	public TMethod(Object data, Method code)
	{
		this.data = data;
		this.code = code;
	}
}
