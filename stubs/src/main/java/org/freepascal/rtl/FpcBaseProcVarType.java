// Stand-in for the FreePascal JVM runtime's FpcBaseProcVarType (org.freepascal.rtl), which can't be
// had here: a method pointer, found by name and parameter types on an instance's class (or on a
// Class, for class methods) and its ancestors, and called by reflection.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FpcBaseProcVarType
{
	public TMethod method;

	public FpcBaseProcVarType()
	{
		method = new TMethod();
	}

	public FpcBaseProcVarType(TMethod m)
	{
		method = new TMethod(m == null ? null : m.data, m == null ? null : m.code);
	}

	public FpcBaseProcVarType(Object obj, String methodName, Class[] argTypes)
	{
		method = new TMethod(obj, findMethod(obj instanceof Class ? (Class<?>)obj : obj.getClass(), methodName, argTypes));
	}

	private static Method findMethod(Class<?> cls, String name, Class[] argTypes)
	{
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod(name, argTypes);
				try
				{
					m.setAccessible(true);
				}
				catch (RuntimeException e)
				{
				}
				return m;
			}
			catch (NoSuchMethodException e)
			{
			}
		}
		try
		{
			return cls.getMethod(name, argTypes);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("Method " + name + " not found in " + cls.getName(), e);
		}
	}

	public void fpcDeepCopy(FpcBaseProcVarType dest)
	{
		dest.method = new TMethod(method.data, method.code);
	}

	protected Object invokeObjectFunc(Object[] args)
	{
		Method m = method.code;
		if (m == null)
			throw new NullPointerException("Method pointer is not assigned");
		Object target = method.data;
		Object[] callArgs = args;
		if (Modifier.isStatic(m.getModifiers()))
		{
			Class<?>[] params = m.getParameterTypes();
			if ((target instanceof Class) && (params.length == args.length + 1) && (params[0] == Class.class))
			{
				callArgs = new Object[args.length + 1];
				callArgs[0] = target;
				System.arraycopy(args, 0, callArgs, 1, args.length);
			}
			target = null;
		}
		try
		{
			return m.invoke(target, callArgs);
		}
		catch (InvocationTargetException e)
		{
			throw FpcBaseProcVarType.<RuntimeException>rethrow(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrow(Throwable t) throws T
	{
		throw (T)t;
	}
}
