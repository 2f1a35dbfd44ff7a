// Stand-in for the Jenkins host's security realm, used by the launcher: users, secrets and groups from a plain file.
package launcher;

import hudson.security.GroupDetails;
import hudson.security.SecurityRealm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * A security realm over a users file, one user a line: {@code name:secret[:group1,group2]}. Blank lines and lines
 * starting with {@code #} are skipped. The file is read on each look-up; a missing file has no users.
 */
public class FileSecurityRealm extends SecurityRealm {
    private final File file;

    private record Entry(String name, String secret, List<String> groups) {
    }

    public FileSecurityRealm(File file) {
        this.file = file;
    }

    /**
     * The authentication of the user with that name and secret, or null when there is none.
     */
    public Authentication authenticate(String name, String secret) {
        Entry e = find(name);
        if (e == null || !e.secret().equals(secret)) {
            return null;
        }
        return UsernamePasswordAuthenticationToken.authenticated(e.name(), null, authorities(e));
    }

    @Override
    public UserDetails loadUserByUsername2(String username) throws UsernameNotFoundException {
        Entry e = find(username);
        if (e == null) {
            throw new UsernameNotFoundException(username);
        }
        return new User(e.name(), e.secret(), authorities(e));
    }

    @Override
    public GroupDetails loadGroupByGroupname2(String groupname, boolean fetchMembers) throws UsernameNotFoundException {
        for (Entry e : entries()) {
            for (String g : e.groups()) {
                if (getGroupIdStrategy().equals(g, groupname)) {
                    return new GroupDetails() {
                        @Override
                        public String getName() {
                            return g;
                        }
                    };
                }
            }
        }
        throw new UsernameNotFoundException(groupname);
    }

    private Entry find(String name) {
        for (Entry e : entries()) {
            if (getUserIdStrategy().equals(e.name(), name)) {
                return e;
            }
        }
        return null;
    }

    private static List<GrantedAuthority> authorities(Entry e) {
        List<GrantedAuthority> r = new ArrayList<>();
        r.add(AUTHENTICATED_AUTHORITY2);
        for (String g : e.groups()) {
            r.add(new SimpleGrantedAuthority(g));
        }
        return r;
    }

    private List<Entry> entries() {
        List<Entry> r = new ArrayList<>();
        if (!file.exists()) {
            return r;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(":", 3);
                List<String> groups = new ArrayList<>();
                if (f.length == 3) {
                    for (String g : f[2].split(",")) {
                        if (!g.isBlank()) {
                            groups.add(g.trim());
                        }
                    }
                }
                r.add(new Entry(f[0], f.length > 1 ? f[1] : "", groups));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return r;
    }
}
