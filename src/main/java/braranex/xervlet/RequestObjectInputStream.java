package braranex.xervlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the objects a client posts in a request body. Only the JDK's value and collection
 * classes (java.lang, java.util, java.math, the java.sql date classes) and arrays of them or of
 * primitives are accepted; any other class is refused before it is loaded.
 */
class RequestObjectInputStream extends ObjectInputStream {

    RequestObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName().replaceAll("^\\[+L?|;$", "");
        if (name.length() > 1
                && !name.matches("java\\.(lang|util|math)\\.[^.]+|java\\.sql\\.(Date|Time|Timestamp)"))
            throw new InvalidClassException(name, "not accepted in a request");
        return super.resolveClass(desc);
    }
}
