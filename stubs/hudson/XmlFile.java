// Stand-in for Jenkins core (hudson.XmlFile): only the members this plug-in and its launcher use.
package hudson;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An XML file that objects are written to and read from with XStream. Any class declaring a public static nested
 * {@code ConverterImpl} that is an XStream {@link Converter} is (un)marshalled by it.
 */
public final class XmlFile {
    /**
     * A plain XStream shared by every file; Jenkins core uses its own XStream2 subclass instead,
     * which adds further converters and mapping rules beyond the nested ConverterImpl lookup done
     * here.
     */
    private static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.addPermission(AnyTypePermission.ANY);
        XSTREAM.registerConverter(new AssociatedConverters(XSTREAM.getMapper()), XStream.PRIORITY_VERY_HIGH);
    }

    private final File file;

    public XmlFile(File file) {
        this.file = file;
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * Reads a new object from the file.
     */
    public Object read() throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return XSTREAM.fromXML(in);
        } catch (RuntimeException e) {
            throw new IOException("Unable to read " + file, e);
        }
    }

    /**
     * Fills the existing object {@code o} from the file.
     */
    public Object unmarshal(Object o) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return XSTREAM.fromXML(in, o);
        } catch (RuntimeException e) {
            throw new IOException("Unable to read " + file, e);
        }
    }

    /**
     * Writes {@code o} to the file in UTF-8, creating the parent directories.
     */
    public void write(Object o) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        // Opens the target file itself and writes into it in place, so a write that stops part-way
        // leaves a partial file; Jenkins core writes through an AtomicFileWriter to a temporary
        // file and then moves it over the target.
        try (OutputStream out = Files.newOutputStream(file.toPath());
             Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            w.write("<?xml version='1.0' encoding='UTF-8'?>\n");
            XSTREAM.toXML(o, w);
            w.write('\n');
        } catch (RuntimeException e) {
            throw new IOException("Unable to write " + file, e);
        }
    }

    @Override
    public String toString() {
        return file.toString();
    }

    /**
     * Hands a class to the {@code ConverterImpl} nested in it, when there is one.
     */
    private static final class AssociatedConverters implements Converter {
        private final Mapper mapper;
        private final Map<Class<?>, Optional<Converter>> cache = new ConcurrentHashMap<>();

        AssociatedConverters(Mapper mapper) {
            this.mapper = mapper;
        }

        private Converter find(Class<?> type) {
            if (type == null) {
                return null;
            }
            Optional<Converter> c = cache.get(type);
            if (c == null) {
                c = Optional.empty();
                for (Class<?> nested : type.getDeclaredClasses()) {
                    int mod = nested.getModifiers();
                    if (nested.getSimpleName().equals("ConverterImpl") && Modifier.isPublic(mod)
                            && Modifier.isStatic(mod) && Converter.class.isAssignableFrom(nested)) {
                        c = Optional.of(create(nested));
                    }
                }
                cache.put(type, c);
            }
            return c.orElse(null);
        }

        private Converter create(Class<?> c) {
            try {
                try {
                    return (Converter) c.getConstructor(Mapper.class).newInstance(mapper);
                } catch (NoSuchMethodException e) {
                    return (Converter) c.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + c.getName(), e);
            }
        }

        @Override
        public boolean canConvert(Class type) {
            Converter c = find(type);
            return c != null && c.canConvert(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            find(source.getClass()).marshal(source, writer, context);
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            return find(context.getRequiredType()).unmarshal(reader, context);
        }
    }
}
