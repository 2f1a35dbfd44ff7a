/*
 * Models a service account as an immutable name plus token list that is validated on construction,
 * and looks accounts up in the root authorization configuration or in a folder's group container.
 * Token changes never mutate an instance: withNewToken and withoutToken build a new record, which
 * runs the name and duplicate-id checks again. ConverterImpl stores each account as a name
 * attribute with one token child per token, and rebuilds it through the same constructor, so
 * stored data gets the same validation.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jenkins.model.Jenkins;
import jenkins.util.SystemProperties;

import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

/**
 * Authentication principal for a service account, which can be used
 * with a simple username/password authentication scheme like basic auth.
 */
public record ServiceAccount(String name, List<Token> tokens) implements Comparable<ServiceAccount>, Serializable {

    /**
     * These names are refused on top of what Jenkins.checkGoodName rejects; matching is exact and
     * case-sensitive, so "API" passes.
     */
    private static final Set<String> BAD_NAMES = Set.of(
            "createServiceAccount",
            "deleteServiceAccount",
            "api",
            "new-sa");

    public ServiceAccount {
        Jenkins.checkGoodName(name);
        if (BAD_NAMES.contains(name)) {
            throw new IllegalArgumentException("illegal name: " + name);
        }
        // List.copyOf throws on a null list or a null element, and it keeps later edits to the
        // caller's list out of the record. HashSet.add returns false for an id already seen, so
        // tokens with ids a, b, a fail on the third one.
        tokens = List.copyOf(tokens);
        HashSet<String> ids = new HashSet<>();
        for (Token token : tokens) {
            if (!ids.add(token.id())) {
                throw new IllegalArgumentException("duplicate token id: " + token.id());
            }
        }
    }

    /**
     * True if service accounts are enabled. See {@link #ENABLED_PROP}.
     */
    public static boolean enabled() {
        // Reads a boolean system property; when it is unset or not "true" the result is false, so
        // the feature is off unless someone turns it on.
        return SystemProperties.getBoolean(ENABLED_PROP);
    }

    /**
     * Controls whether service accounts are enabled or not.
     * Right now, it needs to be explicitly enabled.
     */
    public static final String ENABLED_PROP = "nectar.plugins.rbac.sa.non-production-experiment";

    @Override
    public int compareTo(ServiceAccount o) {
        // Orders by name alone in String order, so "build" sorts before "deploy", and two accounts
        // with the same name compare equal whatever their tokens.
        return name.compareTo(o.name);
    }

    /**
     * Find a service account by name, at the root level.
     */
    @CheckForNull
    public static ServiceAccount get(@NonNull String name) {
        // Linear scan of the root configuration that returns the first exact name match, or null.
        return RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts().stream()
                .filter(sa -> sa.name.equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Find a service account by name, at a folder level.
     */
    @CheckForNull
    public static ServiceAccount get(@NonNull String name, @CheckForNull AbstractFolder<?> folder) {
        // A null folder, or a folder whose group container is not a FolderProxyGroupContainer,
        // yields null without asking any container.
        return folder != null && GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc
                ? fpgc.getServiceAccount(name)
                : null;
    }

    public ServiceAccount withNewToken(Token token) {
        var newTokens = new ArrayList<>(tokens);
        newTokens.add(token);
        // Because this goes through the constructor, adding a token whose id is already present
        // throws IllegalArgumentException.
        return new ServiceAccount(name, newTokens);
    }

    public ServiceAccount withoutToken(String id) {
        // An id that matches no token leaves the list as it was, but the result is still a new
        // record.
        return new ServiceAccount(name, tokens.stream().filter(t -> !t.id().equals(id)).toList());
    }

    public static final class ConverterImpl implements Converter {
        @Override
        public boolean canConvert(Class type) {
            return type == ServiceAccount.class;
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            var sa = ((ServiceAccount) source);
            // Description, expiration and creator are written only when non-null, and unmarshal
            // reads them back as null when absent; instants use Instant's ISO-8601 text, which
            // Instant.parse reads back.
            writer.addAttribute("name", sa.name);
            for (Token token : sa.tokens()) {
                writer.startNode("token");
                writer.addAttribute("id", token.id());
                writer.addAttribute("sha256", token.sha256().toString());
                var description = token.description();
                if (description != null) {
                    writer.addAttribute("description", description);
                }
                var expiration = token.expiration();
                if (expiration != null) {
                    writer.addAttribute("expiration", expiration.toString());
                }
                writer.addAttribute("created", token.created().toString());
                var creator = token.creator();
                if (creator != null) {
                    writer.addAttribute("creator", creator);
                }
                writer.endNode();
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            var name = reader.getAttribute("name");
            var tokens = new ArrayList<Token>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                try {
                    // Child nodes other than token are skipped, and moveUp in finally keeps the
                    // reader at the right depth even when a token fails to parse.
                    if ("token".equals(reader.getNodeName())) {
                        String id = reader.getAttribute("id");
                        String sha256 = reader.getAttribute("sha256");
                        String description = reader.getAttribute("description");
                        String expiration = reader.getAttribute("expiration");
                        String created = reader.getAttribute("created");
                        String creator = reader.getAttribute("creator");
                        tokens.add(new Token(id, Token.SHA256.of(sha256), description, expiration != null ? Instant.parse(expiration) : null, Instant.parse(created), creator));
                    }
                } finally {
                    reader.moveUp();
                }
            }
            // Loading goes through the constructor, so a stored name that is invalid, or duplicate
            // token ids, make loading fail.
            return new ServiceAccount(name, tokens);
        }
    }
}
