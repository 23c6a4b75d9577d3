/*
 * A Pebble template function that translates a message key through I18nUtil. Argument "0" is the
 * key; later positional arguments, with nulls dropped, become the message parameters.
 */
package com.zenretor.templates.extensions;

import com.zenretor.util.I18nUtil;
import com.mitchellbosecke.pebble.extension.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Arguments are positional: "0" is the message key, the following non-null ones are message parameters.
 */
public class ZenretorI18nFunction implements Function {

    private final List<String> argumentNames = new ArrayList<>();
    private static final String KEY = "key";
    private static final String PARAMS = "params";

    public ZenretorI18nFunction() {
        argumentNames.add(KEY);
        argumentNames.add(PARAMS);
    }

    @Override
    public Object execute(Map<String, Object> args) {
        String key = (String) args.get("0");
        List<Object> objects = new ArrayList<>();
        // Keys run from "0" to size-1, so this covers every parameter. For i18n('greet', null,
        // 'Ann') the parameters are ['Ann']: dropping nulls shifts later values left.
        for (int i = 1; i < args.size(); i++) {
            Object currentArg = args.get(String.valueOf(i));
            if (currentArg != null) {
                objects.add(currentArg);
            }
        }

        // With no parameters left, the one-argument lookup is used.
        if (objects.size() == 0) {
            key = I18nUtil.i18n(key);
        } else {
            key = I18nUtil.i18n(key, objects.toArray());
        }

        return key;
    }

    /**
     * Returning null leaves Pebble to key arguments by position ("0", "1", ...), and execute
     * relies on that.
     */
    public List<String> getArgumentNames() {
        return null;
    }
}
