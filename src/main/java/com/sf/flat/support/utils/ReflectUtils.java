/*
 * Sets a field by name through reflection, even a private one, on the object's own class and then
 * on each superclass up to Object. The first class that declares the name wins, so a subclass
 * field hides a same-named field above it.
 */
package com.sf.flat.support.utils;

import java.lang.reflect.Field;

public class ReflectUtils {
    public static void setObjecField(Object obj, String field, Object value) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (Throwable t) {
                LogHelper.e("ReflectUtils", "set " + field + " err:" + t.getMessage());
                return;
            }
        }
        LogHelper.e("ReflectUtils", "no field " + field + " in " + obj.getClass().getName());
    }
}
