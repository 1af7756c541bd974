// Stand-in for the platform's parser of Jython positional and keyword arguments, driven by the
// method's @KeywordArgs names and types. Not the platform's code.
package com.garvozo.ignition.common.script;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import org.python.core.Py;
import org.python.core.PyObject;

public class PyArgParser {
    private final Map<String, PyObject> values;

    private PyArgParser(Map<String, PyObject> values) {
        this.values = values;
    }

    public static PyArgParser parseArgs(PyObject[] args, String[] keywords, Class<?> owner, String methodName) {
        KeywordArgs spec = null;
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(KeywordArgs.class)) {
                spec = m.getAnnotation(KeywordArgs.class);
            }
        }
        if (spec == null) {
            throw new IllegalArgumentException("No @KeywordArgs on " + owner.getName() + "." + methodName);
        }
        List<String> names = List.of(spec.names());
        Map<String, PyObject> values = new HashMap<>();
        int positional = args.length - keywords.length;
        if (positional > names.size()) {
            throw Py.TypeError(methodName + "() takes at most " + names.size() + " arguments");
        }
        for (int i = 0; i < positional; i++) {
            values.put(names.get(i), args[i]);
        }
        for (int i = 0; i < keywords.length; i++) {
            if (!names.contains(keywords[i])) {
                throw Py.TypeError(methodName + "() got an unexpected keyword argument '" + keywords[i] + "'");
            }
            values.put(keywords[i], args[positional + i]);
        }
        return new PyArgParser(values);
    }

    private Optional<PyObject> raw(String name) {
        PyObject v = values.get(name);
        return v == null || v == Py.None ? Optional.empty() : Optional.of(v);
    }

    public <T> Optional<List<T>> getAsList(String name, Class<T> itemType) {
        return raw(name).map(v -> {
            List<T> list = new ArrayList<>();
            for (PyObject item : v.asIterable()) {
                list.add(itemType.cast(item.__tojava__(itemType)));
            }
            return list;
        });
    }

    public Optional<Boolean> getBoolean(String name) {
        return raw(name).map(PyObject::__nonzero__);
    }

    public Optional<Integer> getInteger(String name) {
        return raw(name).map(PyObject::asInt);
    }

    public Optional<Date> getDate(String name) {
        return raw(name).map(v -> (Date) v.__tojava__(Date.class));
    }
}
