/*
 * Finds, by reflection, the public accessors and the key field that bean-to-table mapping needs;
 * every lookup returns null instead of throwing when nothing matches.
 */
package com.galronor.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 按JavaBean命名找字段的getter/setter，以及主键字段
 */
public class FieldUtils {

	/**
	 * getXxx()，boolean字段为isXxx()；没有公共方法时返回null
	 */
	public static Method getFieldGetMethod(Class<?> clazz, Field field) {
		String name = capitalize(field.getName());
		try {
			// Only primitive boolean uses the is prefix; a Boolean wrapper field still looks for
			// getXxx.
			if (field.getType() == boolean.class) {
				return clazz.getMethod("is" + name);
			}
			return clazz.getMethod("get" + name);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * setXxx(字段类型)；没有公共方法时返回null
	 */
	public static Method getFieldSetMethod(Class<?> clazz, Field field) {
		try {
			// getMethod needs the exact declared type, so for an int field setXxx(long) is not
			// found.
			return clazz.getMethod("set" + capitalize(field.getName()), field.getType());
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * 类中声明的名为 id 或 _id 的字段，没有时返回null
	 */
	public static Field getPrimaryKeyField(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			// getDeclaredFields ignores inherited fields, so a key declared only in a superclass
			// gives null.
			if (field.getName().equals("id") || field.getName().equals("_id")) {
				return field;
			}
		}
		return null;
	}

	private static String capitalize(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}
}
