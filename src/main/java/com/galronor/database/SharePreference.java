package com.galronor.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 通过反射把子类声明的字段以字符串形式保存到 SharedPreferences（文件名为类名），
 * init() 读取各字段的值，commit() 保存各字段的值
 */
public abstract class SharePreference {
	private SharedPreferences sharedPreferences = null;
	public String TAG = this.getClass().getSimpleName();

	public SharePreference(Context mContext) {
		TAG = this.getClass().getSimpleName();
		// The file is named after the runtime subclass's simple name, so each subclass gets its
		// own preferences file.
		sharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * 初始化
	 */
	public void init() {
		// Only fields declared by the concrete subclass are read. Inherited fields and fields
		// without a setter are skipped.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field field : fields) {
			initFiled(field);
		}
	}

	/**
	 * 提交更改
	 */
	public void commit() {
		Field[] fields = this.getClass().getDeclaredFields();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (Field field : fields) {
			saveField(field, editor);
		}
		// This writes synchronously on the calling thread.
		editor.commit(); // 提交
	}

	/**
	 * 初始化每个字段
	 * 
	 * @param field
	 */
	private void initFiled(Field field) {
		Class byClass = this.getClass();
		Method setMethod = FieldUtils.getFieldSetMethod(byClass, field);
		String fieldName = field.getName();

		// A missing key yields null, and then the field keeps its current value.
		String colValue = sharedPreferences.getString(fieldName, null);
		// 自动设置取出来的值
		if (colValue != null && setMethod != null) {
			String type = field.getType().getSimpleName();
			try {
				// Types are matched on their case-insensitive simple name, so "boolean" also
				// matches Boolean. Any other type is passed the raw string; a type that can't
				// take it (short, char, an enum) or text that doesn't parse leaves the field as
				// it is.
				if (type.equalsIgnoreCase("String")) {
					setMethod.invoke(this, colValue);
				} else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")) {
					setMethod.invoke(this, Integer.parseInt(colValue));
				} else if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("Double")) {
					setMethod.invoke(this, Double.parseDouble(colValue));
				} else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("Float")) {
					setMethod.invoke(this, Float.parseFloat(colValue));
				} else if (type.equalsIgnoreCase("boolean")) {
					setMethod.invoke(this, colValue.equalsIgnoreCase("true"));
				} else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("Long")) {
					setMethod.invoke(this, Long.parseLong(colValue));
				} else {
					setMethod.invoke(this, colValue);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveField(Field field, SharedPreferences.Editor editor) {
		String fieldName = field.getName();
		Class byClass = this.getClass();
		Method method = FieldUtils.getFieldGetMethod(byClass, field);

		if (method != null) {
			try {
				// A null getter result removes the key (putString with null), so init leaves
				// that field at its initial value instead of reading the text "null".
				Object value = method.invoke(this);
				editor.putString(fieldName, value == null ? null : "" + value);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
