package com.teltaria.app.api;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every request. A request's parameters are the api object's own instance fields, those
 * of its superclasses included (so the paging fields below too), each sent under its field name.
 *
 * Contract for util.HttpClient:
 * - getUrl(): the path to add to the base URL, for example "/timeline/home".
 * - getRequestType(): GET puts getParams() in the query string; POST sends them as a form, or as
 *   multipart/form-data when getFiles() or getStreams() is not empty.
 * - getParams(): every non-static, non-transient field whose value is not null and not a File,
 *   as name to String.valueOf(value). Primitives are always there, 0 included. The static gson
 *   field is never a parameter.
 * - getFiles(): the non-null File fields, as part name (the field name) to file.
 * - getStreams(): the parts added with put(name, stream), in the order they were added; the part
 *   name is also the file name.
 * - persistence(data) gets the "data" member of a {"status":1,"data":...} response as text.
 */
public abstract class AbstractApi {

    /**
     * Static, so getFieldValues skips it and it is never a parameter.
     */
    protected static Gson gson = new Gson();

    /**
     * Page number, from 1; sent only once set.
     */
    private Integer page;

    /**
     * Page size; a page shorter than this means there is nothing more to load.
     */
    private int count = 20;

    /**
     * Only items newer than this time (milliseconds); sent only once set.
     */
    private Long since;

    /**
     * Only items older than this time (milliseconds); sent only once set.
     */
    private Long max;

    /**
     * Transient, so the list of parts is never sent as a parameter.
     */
    private transient List<Map.Entry<String, InputStream>> streams = new ArrayList<>();

    protected abstract String getPath();

    public abstract RequestType getRequestType();

    /**
     * Stores the response data locally and returns what callers show, usually a list of entities.
     * Apis without local storage return null.
     */
    public Object persistence(String data) {
        return null;
    }

    /**
     * The type the response data parses into, for apis that declare one.
     */
    public Type getBeanType() {
        return null;
    }

    /**
     * getPath() for callers outside this package.
     */
    public String getUrl() {
        return getPath();
    }

    /**
     * page is boxed so it stays out of the request until set. count is a primitive and is always
     * sent, 20 unless changed.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Passing null removes since from the request again.
     */
    public void setSince(Long since) {
        this.since = since;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    /**
     * Adds an upload part; name is the part name and file name.
     */
    public void put(String name, InputStream stream) {
        // The stream is kept as it is, not read or closed here.
        streams.add(new AbstractMap.SimpleEntry<>(name, stream));
    }

    public List<Map.Entry<String, InputStream>> getStreams() {
        // The live list, so adding to it also adds upload parts.
        return streams;
    }

    public Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : getFieldValues().entrySet()) {
            if (!(field.getValue() instanceof File)) {
                // For example, AddMineApi with flag 2 sends "flag"="2", a latitude of 31.5 as
                // "31.5", an unset longitude as "0.0", and "count"="20".
                params.put(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        return params;
    }

    public Map<String, File> getFiles() {
        Map<String, File> files = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : getFieldValues().entrySet()) {
            if (field.getValue() instanceof File) {
                files.put(field.getKey(), (File) field.getValue());
            }
        }
        return files;
    }

    /**
     * Non-null values of the instance fields of this class and its superclasses, by field name.
     */
    private Map<String, Object> getFieldValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        // Subclass fields come first. If a superclass field has the same name, its value replaces
        // the subclass's under that key.
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            // Java returns declared fields in no set order, so parameter order within one class is
            // not fixed.
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                // Needed because the parameters are private fields.
                field.setAccessible(true);
                try {
                    Object value = field.get(this);
                    if (value != null) {
                        values.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    // Not expected after setAccessible, and rethrown unchecked so callers need no
                    // catch.
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }
}
