/*
 * Maps plain Java objects to SQLite tables by reflection. Each class gets a table named after its
 * fully qualified class name, with dots replaced by underscores. The table holds a key column,
 * named after the field FieldUtils.getPrimaryKeyField returns or ID_FARMER when it returns null,
 * plus a varchar column for each non-transient declared field that has both a getter and a setter.
 * Writes turn each such field into a string in ContentValues through getObjectValue; reads query
 * rows and rebuild objects through the no-argument constructor and the setters, converting each
 * column string by the field's simple type name. Each public method builds its own
 * DataBaseOpenHelper and closes it before returning normally, so calls share no connection;
 * setDBName writes the static DataBaseOpenHelper.dbName.
 */
package com.galronor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Simplify Class
 */
public class DBFarmer {

    /**
     * Key column name used when a class has no key field. find refuses such classes, and every
     * reader skips a column with this name, ignoring case.
     */
    private final static String ID_PRIMARY_FARMER = "ID_FARMER";

    private static final String TAG = "DBFarmer";

    /**
     * Save a bean if the target bean is existing,it will updated.
     *
     * @param mContext
     * @param obj
     */
    public static void save(Context mContext, Object obj) {
        String idName;
        // Example of the table name rule: a class a.b.Item maps to table a_b_Item; the same rule
        // is repeated in every method.
        String tableName = obj.getClass().getName().replaceAll("\\.", "_");
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A missing table is created from this object's fields. An existing table is never
        // altered, so a field added to the class later has no column unless checkAndAddTableItem
        // adds one.
        if (!dbHelper.tabIsExist(tableName)) {
            Log.i(TAG, "Table " + tableName + "is not exist");
            String sql = getCreateTableSQL(obj, tableName);
            if (sql != null)
                db.execSQL(sql);
        }

        // The key name decides which ContentValues entry isKeySet reads; the entry exists because
        // getObjectValue does not skip the key field.
        idName = getId(obj.getClass());

        ContentValues values = getObjectValue(obj);

        // When a key value is present, an existing row with that id is updated; otherwise a row is
        // inserted carrying that explicit id. A key of 0 (an int key not yet set) or null (saved
        // as the text "null", which getAsInteger reads as null) marks a new bean.
        if (isKeySet(values, idName)) {
            // Example: a bean with key 5 updates row 5 when it exists, or else inserts a new row
            // with key 5; a bean with key 0 falls to the else branch.
            int id = values.getAsInteger(idName);
            // find opens a second helper and connection while db is still open, and builds a full
            // object only to test whether the row exists.
            if (find(mContext, id, obj.getClass()) != null) {
                // update
                String[] args = new String[]{"" + id};
                // The values include the key itself, so the update rewrites the key with the value
                // it already has.
                db.update(tableName, values, " " + idName + " =?", args);
            } else {
                db.insert(tableName, null, values);
            }
        } else {
            // Removing the key lets the AUTOINCREMENT column choose the next id; that id is not
            // written back to obj.
            if (values.containsKey(idName)) {
                values.remove(idName);
            }
            db.insert(tableName, null, values);
        }
        db.close();
        dbHelper.close();
    }

    /**
     * Save a bean ignoring the beans' id .
     *
     * @param mContext
     * @param obj
     */
    public static void saveForceInsert(Context mContext, Object obj) {
        String idName;
        idName = getId(obj.getClass());
        String tableName = obj.getClass().getName().replaceAll("\\.", "_");
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!dbHelper.tabIsExist(tableName)) {
            Log.i(TAG, "Table " + tableName + "is not exist");
            String sql = getCreateTableSQL(obj, tableName);
            if (sql != null)
                db.execSQL(sql);
        }

        ContentValues values = getObjectValue(obj);

        // The key is always dropped, so each call adds a new row even when a row with the bean's
        // id already exists.
        if (values.containsKey(idName)) {
            values.remove(idName);
        }

        db.insert(tableName, null, values);

        db.close();
        dbHelper.close();
    }


    /**
     * CreateTableSQL.
     *
     * @param obj
     * @param table
     * @return
     */
    private static String getCreateTableSQL(Object obj, String table) {
        String sql;
        String fieldsSql = "";
        String idName = getId(obj.getClass());

        Field[] fields = obj.getClass().getDeclaredFields();

        // getDeclaredFields lists only fields declared on this class, so inherited fields get no
        // column.
        for (Field field : fields) {
            // PRIMARY KEY
            if (field.getName().equalsIgnoreCase(idName))
                continue;

            // The field is tested for transient by searching the modifier text, such as "private
            // transient", for that word.
            if (Modifier.toString(field.getModifiers()).contains("transient"))
                continue;

            Method m = FieldUtils.getFieldGetMethod(obj.getClass(), field);


            // A column is made only when both a getter and a setter are found, the same test
            // getObjectValue uses. Otherwise a saved value would have no column, or a read value
            // no way back into the object.
            if (m != null) {
                Method s = FieldUtils.getFieldSetMethod(obj.getClass(), field);

                if (s != null) {
                    // Every column is varchar(64) whatever the Java type. SQLite does not enforce
                    // the length, and values come back as strings for the readers to parse.
                    fieldsSql += "," + field.getName() + " varchar(64) ";
                }
            }
        }

        // Example: key field id and fields name and age give "CREATE TABLE a_b_Item(id INTEGER
        // PRIMARY KEY AUTOINCREMENT,name varchar(64) ,age varchar(64) )". Without a key field, the
        // column is ID_FARMER.
        sql = "CREATE TABLE " + table + "(" + idName + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + fieldsSql + ")";

        Log.i(TAG, sql);

        return sql;
    }

    private static ContentValues getObjectValue(Object obj) {

        // Returns null for a null object; the other checks in this method run only on a real
        // instance.
        if (obj == null) {
            return null;
        }

        Class<?> clz;
        clz = obj.getClass();
        // Only fields declared on the object's own class are read, matching the columns
        // getCreateTableSQL makes.
        Field[] fields = clz.getDeclaredFields();
        ContentValues values = new ContentValues();

        for (Field field : fields) {

            // Filter field which is modified by "transient"
            if (Modifier.toString(field.getModifiers()).contains("transient"))
                continue;

            Method m = FieldUtils.getFieldGetMethod(clz, field);


            // A setter is required too, as in getCreateTableSQL, which makes columns only for
            // such fields.
            if (m != null && FieldUtils.getFieldSetMethod(clz, field) != null) {
                try {
                    // Every value is stored as a String, so a null getter result becomes the text
                    // "null" and a boolean becomes "true" or "false". The key field is not
                    // skipped here, which is why callers test the result for the key name.
                    values.put(field.getName(), m.invoke(obj) + "");
                } catch (IllegalAccessException e) {
                    // A failing getter only skips that one field; the other values are still
                    // collected and saved.
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return values;
    }

    /**
     * Find a bean by a id
     *
     * @param mContext
     * @param id
     * @param c
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T find(Context mContext, int id, Class<?> c) {
        String tableName;
        String idName = getId(c);

        // Without a key field there is no column to search by id, so the lookup gives up before
        // opening the database.
        if (idName.equalsIgnoreCase(ID_PRIMARY_FARMER)) {
            Log.e(TAG, "can't find id, this bean can been found for only one.");
            return null;
        }
        Object o = null; // 要返回的对象

        tableName = c.getName();
        tableName = tableName.replaceAll("\\.", "_");

        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);

        // A writable database is opened even though this only reads.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!dbHelper.tabIsExist(tableName)) {
            Log.i(TAG, "Table " + tableName + "is not exist");
            db.close();
            dbHelper.close();
            return null;
        }

        // The id is an int, so it is joined into the SQL as a plain number that compares with the
        // INTEGER key.
        String sql = "select * from " + tableName + " where " + idName + " = " + id;
        Cursor cursor = db.rawQuery(sql, null);

        try {
            // An accessible no-argument constructor is needed. If there is none, the exceptions
            // are printed, o stays null and null is returned.
            o = c.newInstance();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        if (o == null) {
            Log.e(TAG, "Error of create object");
            cursor.close();
            db.close();
            dbHelper.close();
            return null;
        }
        // Only the first row is used; there is none when no row has that id.
        if (cursor.moveToNext()) {

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String colName = cursor.getColumnName(i);
                String colValue = cursor.getString(i);

                try {
                    // The real key field's column is not skipped here, so the key value is copied
                    // back onto the object through its setter like any other field.
                    if (!colName.equalsIgnoreCase(ID_PRIMARY_FARMER)) {
                        // getDeclaredField matches the exact name, so a column whose name differs
                        // in case or has no field raises NoSuchFieldException and is skipped.
                        Field field = o.getClass().getDeclaredField(colName);
                        Method m = FieldUtils.getFieldSetMethod(c, field);
                        // Conversion goes by the simple name of the field type. Because the tests
                        // ignore case, the wrapper Boolean also takes the boolean branch. A
                        // NumberFormatException from the parse calls is an IllegalArgumentException
                        // and is caught, so a null Integer saved as the text "null" leaves that
                        // field at its initial value.
                        String type = field.getType().getSimpleName();

                        if (type.equalsIgnoreCase("String")) {
                            // A SQL NULL column is passed to a String setter as null.
                            m.invoke(o, colValue);
                        } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")) {
                            m.invoke(o, Integer.parseInt(colValue));
                        } else if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("Double")) {
                            m.invoke(o, Double.parseDouble(colValue));
                        } else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("Float")) {
                            m.invoke(o, Float.parseFloat(colValue));
                        } else if (type.equalsIgnoreCase("boolean")) {
                            // Example: "true" or "TRUE" sets true, and any other text, including
                            // "false", sets false.
                            m.invoke(o, (colValue.equalsIgnoreCase("true")));
                        } else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("Long")) {
                            m.invoke(o, Long.parseLong(colValue));
                        } else {
                            // Other types get the raw string. When the setter takes a non-String
                            // parameter, invoke throws IllegalArgumentException, which is caught,
                            // and that field keeps its initial value.
                            m.invoke(o, colValue);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // No matching row: every resource is closed and null is returned, the same result as a
            // missing table or a failed instantiation.
            cursor.close();
            db.close();
            dbHelper.close();
            return null;
        }
        cursor.close();
        db.close();
        dbHelper.close();
        // The cast is unchecked; if T does not match c, the ClassCastException appears at the
        // caller's assignment.
        return (T) o;
    }

    /**
     * find beans by SQL
     *
     * @param mContext
     * @param c
     * @param sql
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findBySQL(Context mContext, Class<?> c, String sql) {

        List<T> list = new ArrayList<T>();


        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The SQL runs as given, with no table check, so a missing table raises SQLiteException
        // here. Columns are mapped by their result names, so an alias can match a field name.
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            Object obj = null;
            try {
                obj = c.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            // If instantiation fails, the objects built from earlier rows are still returned.
            if (obj == null) {
                Log.e(TAG, "Error of create object");
                cursor.close();
                db.close();
                dbHelper.close();
                return list;
            }

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String colName = cursor.getColumnName(i);
                String colValue = cursor.getString(i);

                try {
                    if (!colName.equalsIgnoreCase(ID_PRIMARY_FARMER)) {
                        Field field = obj.getClass().getDeclaredField(colName);
                        Method m = FieldUtils.getFieldSetMethod(c, field);
                        String type = field.getType().getSimpleName();

                        if (type.equalsIgnoreCase("String")) {
                            m.invoke(obj, colValue);
                        } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")) {
                            m.invoke(obj, Integer.parseInt(colValue));
                        } else if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("Double")) {
                            m.invoke(obj, Double.parseDouble(colValue));
                        } else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("Float")) {
                            m.invoke(obj, Float.parseFloat(colValue));
                        } else if (type.equalsIgnoreCase("boolean")) {
                            m.invoke(obj, (colValue.equalsIgnoreCase("true")));
                        } else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("Long")) {
                            m.invoke(obj, Long.parseLong(colValue));
                        } else {
                            m.invoke(obj, colValue);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            // Each row adds one object; columns that matched no field or failed to convert leave
            // that field at its initial value.
            list.add((T) obj);
        }
        cursor.close();
        db.close();
        dbHelper.close();

        return list;
    }

    /**
     * find all by item
     *
     * @param mContext
     * @param c
     * @param itemName
     * @param itemValue
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findAllByItem(Context mContext, Class<?> c, String itemName, String itemValue) {

        List<T> list = new ArrayList<T>();
        String tableName;

        tableName = c.getName();
        tableName = tableName.replaceAll("\\.", "_");

        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!dbHelper.tabIsExist(tableName)) {
            Log.i(TAG, "Table " + tableName + "is not exist");
            db.close();
            dbHelper.close();
            return list;
        }

        // Only the value is bound as an argument; itemName is joined into the SQL, so it must be
        // an actual column name.
        String sql = "select * from " + tableName + " where " + itemName + " = ?";
        // String.valueOf gives the text "null" for a null itemValue, which matches rows whose
        // field was null when saved, since such values were stored as "null".
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(itemValue)});

        while (cursor.moveToNext()) {
            Object obj = null;
            try {
                obj = c.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            if (obj == null) {
                Log.e(TAG, "Error of create object");
                cursor.close();
                db.close();
                dbHelper.close();
                return list;
            }

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String colName = cursor.getColumnName(i);
                String colValue = cursor.getString(i);


                try {
                    if (!colName.equalsIgnoreCase(ID_PRIMARY_FARMER)) {
                        Field field = obj.getClass().getDeclaredField(colName);
                        Method m = FieldUtils.getFieldSetMethod(c, field);
                        String type = field.getType().getSimpleName();

                        if (type.equalsIgnoreCase("String")) {
                            m.invoke(obj, colValue);
                        } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")) {
                            m.invoke(obj, Integer.parseInt(colValue));
                        } else if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("Double")) {
                            m.invoke(obj, Double.parseDouble(colValue));
                        } else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("Float")) {
                            m.invoke(obj, Float.parseFloat(colValue));
                        } else if (type.equalsIgnoreCase("boolean")) {
                            m.invoke(obj, (colValue.equalsIgnoreCase("true")));
                        } else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("Long")) {
                            m.invoke(obj, Long.parseLong(colValue));
                        } else {
                            m.invoke(obj, colValue);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            list.add((T) obj);
        }
        cursor.close();
        db.close();
        dbHelper.close();

        return list;
    }

    /**
     * findAll
     *
     * @param mContext
     * @param c
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findAll(Context mContext, Class<?> c) {
        List<T> list = new ArrayList<T>();
        String tableName;

        tableName = c.getName();
        tableName = tableName.replaceAll("\\.", "_");

        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!dbHelper.tabIsExist(tableName)) {
            Log.i(TAG, "Table " + tableName + "is not exist");
            db.close();
            dbHelper.close();
            return list;
        }

        // Without ORDER BY, SQLite gives no guaranteed row order.
        String sql = "select * from " + tableName;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Object obj = null;
            try {
                obj = c.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            if (obj == null) {
                Log.e(TAG, "Error of create object");
                cursor.close();
                db.close();
                dbHelper.close();
                return list;
            }

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String colName = cursor.getColumnName(i);
                String colValue = cursor.getString(i);


                try {
                    if (!colName.equalsIgnoreCase(ID_PRIMARY_FARMER)) {
                        Field field = obj.getClass().getDeclaredField(colName);
                        Method m = FieldUtils.getFieldSetMethod(c, field);
                        String type = field.getType().getSimpleName();

                        if (type.equalsIgnoreCase("String")) {
                            m.invoke(obj, colValue);
                        } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("Integer")) {
                            m.invoke(obj, Integer.parseInt(colValue));
                        } else if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("Double")) {
                            m.invoke(obj, Double.parseDouble(colValue));
                        } else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("Float")) {
                            m.invoke(obj, Float.parseFloat(colValue));
                        } else if (type.equalsIgnoreCase("boolean")) {
                            m.invoke(obj, (colValue.equalsIgnoreCase("true")));
                        } else if (type.equalsIgnoreCase("long") || type.equalsIgnoreCase("Long")) {
                            m.invoke(obj, Long.parseLong(colValue));
                        } else {
                            m.invoke(obj, colValue);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            list.add((T) obj);
        }
        cursor.close();
        db.close();
        dbHelper.close();

        return list;
    }

    private static String getId(Class<?> c) {

        String idName;

        // The key field comes from FieldUtils; only its name is used here.
        Field f = FieldUtils.getPrimaryKeyField(c);


        // A class with no key field falls back to ID_FARMER, so its table gets an ID_FARMER key
        // column.
        if (f == null) {
            Log.i(TAG, "no id or _id found in " + c.getName());
            idName = ID_PRIMARY_FARMER;
        } else {
            idName = f.getName();
        }

        return idName;
    }


    /**
     * Delete by id
     *
     * @param mContext
     * @param c
     * @param id
     */
    public static void deleteById(Context mContext, Class<?> c, int id) {
        String tableName = c.getName().replaceAll("\\.", "_");
        String idName = getId(c);

        // No table check is made, so a missing table raises SQLiteException from execSQL. The id
        // is joined as a number, like in find.
        String sql = "delete from " + tableName + " where " + idName + " = " + id;

        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL(sql);

        db.close();
        dbHelper.close();
    }

    /**
     * Delete all item by value where.
     *
     * @param mContext
     * @param c
     * @param item
     * @param value
     */
    public static void deleteByItem(Context mContext, Class<?> c, String item, String value) {
        String tableName = c.getName().replaceAll("\\.", "_");
        // The item name is joined into the SQL and the value is bound; a null value binds the text
        // "null", as in findAllByItem.
        String sql = "delete from " + tableName + " where " + item + " = ?";
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL(sql, new Object[]{String.valueOf(value)});

        db.close();
        dbHelper.close();
    }

    /**
     * deleteAll
     *
     * @param mContext
     * @param c
     */
    public static void deleteAll(Context mContext, Class<?> c) {
        String tableName = c.getName().replaceAll("\\.", "_");
        // Only the rows are removed; the table stays. SQLite keeps the AUTOINCREMENT counter, so
        // new rows keep numbering after the highest id used before.
        String sql = "delete from " + tableName;
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL(sql);

        db.close();
        dbHelper.close();
    }

    /**
     * clearAll
     *
     * @param mContext
     */
    public static void clearAll(Context mContext) {
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        // The work is left to DataBaseOpenHelper.deleteDB; no database connection is opened here.
        dbHelper.deleteDB(mContext);
        dbHelper.close();
    }

    /**
     * updateByItem
     *
     * @param mContext
     * @param itemName
     * @param itemValue
     * @param obj
     */
    public static void updateByItem(Context mContext, String itemName, String itemValue, Object obj) {
        String tableName = obj.getClass().getName().replaceAll("\\.", "_");
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!dbHelper.tabIsExist(tableName)) {

            Log.i(TAG, "Table " + tableName + "is not exist");
            String sql = getCreateTableSQL(obj, tableName);
            if (sql != null)
                db.execSQL(sql);
        }

        // The values include the key field, so each matching row gets the object's key. One
        // matching row can be renumbered, and two or more matching rows fail the primary key's
        // uniqueness.
        ContentValues values = getObjectValue(obj);

        String[] args = new String[]{"" + itemValue};
        // When no row matches, nothing is written; unlike save, this never inserts.
        db.update(tableName, values, " " + itemName + " =?", args);
        db.close();
        dbHelper.close();
    }

    /**
     * saveList By Transaction
     *
     * @param mContext
     * @param listObjs
     */
    public static void saveListByTransaction(Context mContext, List<?> listObjs) {
        String idName;
        // A null or empty list returns before any database is opened.
        if (listObjs == null || listObjs.size() == 0) {
            return;
        }
        // The table name and schema come from the first element only, and every element is written
        // into that table.
        Object o = listObjs.get(0);
        String tableName;
        tableName = o.getClass().getName().replaceAll("\\.", "_");
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (!dbHelper.tabIsExist(tableName)) {
            Log.i(TAG, "Table " + tableName + "is not exist");
            String sql = getCreateTableSQL(o, tableName);
            if (sql != null)
                db.execSQL(sql);
        }
        // setTransactionSuccessful is reached only when every element is written without an
        // exception. endTransaction then commits all rows together; after an exception it rolls
        // them back, and the database is closed either way.
        db.beginTransaction();
        try {
            for (Object obj : listObjs) {

                // The key name is read from each element's own class, although the table is the
                // first element's.
                idName = getId(obj.getClass());

                ContentValues values = getObjectValue(obj);

                if (isKeySet(values, idName)) {
                    int id = values.getAsInteger(idName);
                    // Counting on the same connection inside the transaction sees rows inserted
                    // earlier in this loop. Example: two beans with key 7 and no row 7 yet: the
                    // first is inserted and the second updates it.
                    if (DatabaseUtils.queryNumEntries(db, tableName, idName + " =?", new String[]{"" + id}) > 0) {
                        // update
                        String[] args = new String[]{"" + id};
                        db.update(tableName, values, " " + idName + " =?", args);
                    } else {
                        db.insert(tableName, null, values);
                    }
                } else {
                    if (values.containsKey(idName)) {
                        values.remove(idName);
                    }
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Whether values carry a key for an existing or explicit row: neither 0 nor null.
     */
    private static boolean isKeySet(ContentValues values, String idName) {
        // Example: "7" gives 7 and true; "0" gives false; a key saved as "null" reads as null and
        // gives false.
        Integer id = values.getAsInteger(idName);
        return id != null && id != 0;
    }

    public static void dropTable(Context mContext, String tableName) {
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A SQLiteException, such as one for a missing table, is printed and the method still
        // closes everything and returns normally.
        try {
            // The name is joined into the statement without quoting.
            db.execSQL("drop table " + tableName);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        db.close();
        dbHelper.close();
    }

    public static void dropTable(Context mContext, Class c) {
        // Uses the same class-to-table naming as the save and find methods.
        String tableName = c.getName().replaceAll("\\.", "_");
        dropTable(mContext, tableName);
    }

    public static boolean checkAndAddTableItem(Context mContext, Class c, String itemName, String defaultValue) {
        // Stays true only when the column can be selected; any SQLiteException, whether from a
        // missing column or a missing table, makes the result false.
        boolean isExist = true;
        String tableName = c.getName().replaceAll("\\.", "_");
        DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            String sql = "select " + itemName + " from " + tableName;
            Log.e(TAG, "检查表是否存在:" + sql);
            // rawQuery prepares the statement, so an unknown column or table fails here; the
            // cursor is closed at once without reading a row.
            db.rawQuery(sql, null).close();

        } catch (SQLiteException e) {
            e.printStackTrace();
            isExist = false;
            try {
                // Each name and the default are wrapped in single quotes after escapeQuotes
                // doubles any quote in them. A failed ALTER TABLE is ignored, so false does not
                // prove that the column was added.
                String sql = "alter table '" + escapeQuotes(tableName) + "' add '" + escapeQuotes(itemName)
                        + "' varchar(100) default ('" + escapeQuotes(defaultValue) + "')";
                Log.e(TAG, "添加字段:" + sql);
                db.execSQL(sql);
            } catch (SQLiteException ignored) {
                // the column may already exist
            }
        }
        db.close();
        dbHelper.close();
        return isExist;
    }

    public static void setDBName(String path){
        // Assigns the static DataBaseOpenHelper.dbName, the only state this class shares across
        // calls.
        DataBaseOpenHelper.dbName = path;
    }

    private static String escapeQuotes(String text) {
        // String.valueOf turns null into the text "null", so a null default becomes 'null'.
        // Example: a'b becomes a''b.
        return String.valueOf(text).replace("'", "''");
    }
}
