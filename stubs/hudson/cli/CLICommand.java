// Stand-in for Jenkins core (hudson.cli.CLICommand): only the members this plug-in and its launcher use.
package hudson.cli;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.cli.declarative.OptionHandlerExtension;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Locale;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionHandlerRegistry;
import org.kohsuke.args4j.spi.OptionHandler;
import org.springframework.security.access.AccessDeniedException;

/**
 * A CLI command. Its arguments are the args4j {@code @Argument}/{@code @Option} fields of the subclass; the command
 * is found by {@link #getName()}.
 */
public abstract class CLICommand implements ExtensionPoint, Cloneable {
    private static boolean handlersRegistered;

    public transient PrintStream stdout, stderr;
    public transient InputStream stdin;
    public transient Locale locale;

    /**
     * The class name without {@code Command}, in dashed lower case: {@code CreateServiceAccountCommand} is
     * {@code create-service-account}.
     */
    public String getName() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Command")) {
            name = name.substring(0, name.length() - "Command".length());
        }
        return name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase(Locale.ENGLISH);
    }

    public abstract String getShortDescription();

    /**
     * Parses {@code args} into this command and runs it.
     *
     * @return the exit code: that of {@link #run()}; 2 for bad arguments, 3 for an {@link IllegalArgumentException},
     *     6 when access is denied, 1 for any other failure
     */
    public int main(List<String> args, Locale locale, InputStream stdin, PrintStream stdout, PrintStream stderr) {
        this.locale = locale;
        this.stdin = stdin;
        this.stdout = stdout;
        this.stderr = stderr;
        registerOptionHandlers();
        CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
            return run();
        } catch (CmdLineException e) {
            stderr.println("ERROR: " + e.getMessage());
            return 2;
        } catch (IllegalArgumentException e) {
            stderr.println("ERROR: " + e.getMessage());
            return 3;
        } catch (AccessDeniedException e) {
            stderr.println("ERROR: " + e.getMessage());
            return 6;
        } catch (Exception e) {
            stderr.println("ERROR: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Does the work once the arguments are set.
     *
     * @return the exit code
     */
    protected abstract int run() throws Exception;

    /**
     * A fresh copy of the registered command named {@code name}, or null if there is none.
     */
    public static CLICommand clone(String name) {
        for (CLICommand c : ExtensionList.lookup(CLICommand.class)) {
            if (c.getName().equals(name)) {
                try {
                    // A shallow copy of the registered instance, field values included; Jenkins
                    // instead makes a new instance with the no-argument constructor.
                    return (CLICommand) c.clone();
                } catch (CloneNotSupportedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /**
     * Registers each {@link OptionHandlerExtension} with args4j for the type it parses, once.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static synchronized void registerOptionHandlers() {
        if (handlersRegistered) {
            return;
        }
        for (IndexItem<OptionHandlerExtension, OptionHandler> item
                : Index.load(OptionHandlerExtension.class, OptionHandler.class, CLICommand.class.getClassLoader())) {
            try {
                Class<? extends OptionHandler> handler = (Class<? extends OptionHandler>) item.element();
                ParameterizedType sup = (ParameterizedType) handler.getGenericSuperclass();
                OptionHandlerRegistry.getRegistry().registerHandler((Class) sup.getActualTypeArguments()[0], handler);
            } catch (InstantiationException e) {
                throw new IllegalStateException("Cannot load option handler " + item.className(), e);
            }
        }
        handlersRegistered = true;
    }
}
