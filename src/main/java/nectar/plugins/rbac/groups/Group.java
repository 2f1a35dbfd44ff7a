package nectar.plugins.rbac.groups;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;
import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Util;
import hudson.model.AbstractModelObject;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.AutoCompletionCandidates;
import hudson.model.Descriptor;
import hudson.model.Failure;
import hudson.model.Item;
import hudson.model.User;
import hudson.security.ACL;
import hudson.security.GroupDetails;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;
import hudson.security.SecurityRealm;
import hudson.security.UserMayOrMayNotExistException2;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import jenkins.model.IdStrategy;
import jenkins.model.Jenkins;

import nectar.plugins.rbac.assignees.AbstractAssignee;
import nectar.plugins.rbac.assignees.BuiltInAssignee;
import nectar.plugins.rbac.assignees.BuiltInAssigneesRootAction;
import nectar.plugins.rbac.assignees.ExternalGroupAssignee;
import nectar.plugins.rbac.assignees.GroupAssignee;
import nectar.plugins.rbac.assignees.InvalidAssignee;
import nectar.plugins.rbac.assignees.UnknownAssignee;
import nectar.plugins.rbac.assignees.UserAssignee;
import nectar.plugins.rbac.listener.GroupListener;
import nectar.plugins.rbac.permissions.PermissionProxy;
import nectar.plugins.rbac.roles.Role;
import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.sa.ServiceAccountAssignee;
import nectar.plugins.rbac.strategy.Fuzzy;
import nectar.plugins.rbac.strategy.ImageUtils;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategyImpl;

import net.jcip.annotations.GuardedBy;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.acegisecurity.acls.sid.PrincipalSid;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.DoNotUse;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@ExportedBean
public class Group extends AbstractModelObject implements Serializable, Cloneable, Comparable<Group> {
    /**
     * If {@code true} then an {@link IllegalStateException} will be thrown when a sealed {@link Group} is attempted
     * to be modified. When {@code false}, then such attempts will be logged and ignored.
     */
    @Restricted(NoExternalUse.class)
    @SuppressFBWarnings(value = "MS_SHOULD_BE_FINAL", justification = "Runtime configuration point")
    public static transient boolean FAIL_ON_MODIFY_SEALED = Boolean.parseBoolean(System.getProperty(Group.class.getName() + ".failOnModifySealed", "false"));
    /**
     * Anonymous and everyone SIDs are rendered to strings once at class load.
     * isMatch(Authentication) appends both to every caller's SID list, so a group that names
     * either one matches any authentication passed there, unless a nested group bears that same
     * name.
     */
    private static final String ANONYMOUS_SID_NAME = RoleMatrixAuthorizationPlugin.sidAsString(ACL.ANONYMOUS);
    private static final String EVERYONE_SID_NAME = RoleMatrixAuthorizationPlugin.sidAsString(ACL.EVERYONE);
    private static final Logger LOGGER = Logger.getLogger(Group.class.getName());
    // bit set when the role does not propagate to children
    private static final int NO_PROPAGATION_MASK = 0b0100_0000_0000_0000_0000_0000_0000_0000;
    /**
     * Role values in the roles map pack two fields. The low 12 bits hold the depth offset (0 to
     * 4095) at which the assignment applies, and the bit in NO_PROPAGATION_MASK marks a role
     * pinned to that one depth. For example, a pinned role two levels down is stored as
     * NO_PROPAGATION_MASK + 2, which decodes to offset 2, not inherited.
     */
    private static final int DEPTH_OFFSET_MASK =   0b0000_0000_0000_0000_0000_1111_1111_1111;
    /**
     * Boxed encodings for an offset-0 assignment: NO_PROPAGATION is the pinned form and
     * PROPAGATION (zero) is the inherited form. Assignment.encode and the deprecated Boolean-based
     * paths reuse these two constants.
     */
    private static final Integer NO_PROPAGATION = NO_PROPAGATION_MASK;
    private static final Integer PROPAGATION = 0;
    private static final long serialVersionUID = 1L;
    /**
     * The maximum number of members to display for a group's membership before
     * simply telling the user "more than X" due to the large group size.
     */
    private static final int SHORT_MEMBERSHIP_SIZE = 10;
    /**
     * Container holding this group. It is transient, so it is null after Java deserialization, and
     * the converter also builds groups with a null parent. URLs, save, the ACL, local group lookup
     * and the folder checks for service accounts all go through it.
     */
    @GuardedBy("lock")
    private transient @CheckForNull GroupContainer<?> parent;
    /**
     * Constructors and setName route a null name through safeGroupName, the copy constructor and
     * clone copy an existing name, and doConfigSubmit assigns only a non-blank trimmed value, so
     * the name is never null.
     */
    @NonNull
    private String name;
    private @CheckForNull String description;
    /**
     * Legacy untyped member list: names whose kind (user or group) was never decided. They are
     * resolved with GroupMemberType.ALL, flagged ambiguous in getMembership, and can be moved into
     * users or groups by migrateMember.
     */
    @Deprecated
    @GuardedBy("lock")
    private @CheckForNull Set<String> members = new TreeSet<>();
    /**
     * Typed member set kept in natural string order. lookupMembership resolves each name only as a
     * user, so a name here is never treated as a group.
     */
    @GuardedBy("lock")
    private @CheckForNull Set<String> users = new TreeSet<>();
    /**
     * Names of local groups of the parent container or of external groups known to the security
     * realm. Only the local ones are followed when isMatch descends into nested groups.
     */
    @GuardedBy("lock")
    private @CheckForNull Set<String> groups = new TreeSet<>();
    /**
     * Entries are either a global service account name or "folder/name" for an account defined in
     * a folder. validateServiceAccount enforces that shape and scope before setServiceAccounts or
     * addMember store a name.
     */
    @GuardedBy("lock")
    private @CheckForNull Set<String> serviceAccounts = new TreeSet<>();
    /**
     * Maps role name to its packed assignment value (see DEPTH_OFFSET_MASK). Because it is a
     * TreeMap, iteration, fromMap and the XML output all follow role-name order.
     */
    @GuardedBy("lock")
    private @CheckForNull Map<String, Integer> roles = new TreeMap<>();
    /**
     * Soft-referenced resolved assignee lists, which the garbage collector may clear under memory
     * pressure; readers then rebuild them. Null means not built or reset. resetCaches clears all
     * three together, and getMembership fills all three together.
     */
    @GuardedBy("lock")
    private transient @CheckForNull volatile Reference<List<AbstractAssignee>> membership;
    @GuardedBy("lock")
    private transient @CheckForNull volatile Reference<List<AbstractAssignee>> shortMembership;
    @GuardedBy("lock")
    private transient @CheckForNull volatile Reference<List<GroupAssignee>> groupMembership;
    /**
     * Union of members, users, groups and serviceAccounts, rebuilt by fillMergedMembers after the
     * sets change. isMatch reads this union, so a set edited without a refill would not be seen by
     * matching.
     */
    @GuardedBy("lock")
    private transient @CheckForNull Set<String> mergedMembers;
    /**
     * Latched flag: once canCacheMemberships sees the root container action it stays true for this
     * instance. Until then, built lists are returned to the caller but not stored.
     */
    @GuardedBy("lock")
    private transient boolean cacheMemberships = false;
    /**
     * Built lazily by hashCode and replaced when the name or the realm's group ID strategy object
     * changes.
     */
    private transient HashCache hash;
    /**
     * Time of the last resetCaches. invalidateCacheIfOutdated compares the plugin's last
     * modification time against it to drop caches built before a configuration change.
     */
    @GuardedBy("lock")
    private transient volatile long lastCacheInvalidation = System.currentTimeMillis();

    /**
     * One-way switch set by seal; no method here clears it. Once it is set, checkSealed turns
     * setters and member edits into no-ops (or exceptions), and clone returns this instance.
     */
    @GuardedBy("lock")
    private transient volatile boolean sealed = false;

    // protects access to the above
    private transient ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Plain constructor. Roles and the four member sets keep their empty field initializers, and
     * mergedMembers stays null until a fill, so getMergedMembers returns an empty copy.
     */
    public Group(@Nullable GroupContainer<?> parent, @Nullable String name) {
        this.parent = parent;
        this.name = safeGroupName(name);
    }

    /**
     * Copies under the template's read lock so the copy sees one consistent state. Every
     * collection goes into a new TreeSet or TreeMap, so later edits to either group do not reach
     * the other. The parent comes from the argument, not from the template.
     */
    public Group(@Nullable GroupContainer<?> parent, @NonNull Group template) {
        this.parent = parent;
        template.lock.readLock().lock();
        try {
            this.name = template.name;
            this.description = template.description;
            this.roles = new TreeMap<>(template.roles == null ? Collections.emptyMap() : template.roles);
            this.members = new TreeSet<>(template.members == null ? Collections.emptySet() : template.members);
            this.users = new TreeSet<>(template.users == null ? Collections.emptySet() : template.users);
            this.groups = new TreeSet<>(template.groups == null ? Collections.emptySet() : template.groups);
            this.serviceAccounts = new TreeSet<>(template.serviceAccounts == null ? Collections.emptySet() : template.serviceAccounts);
            // The refill takes this new group's own write lock while the template's read lock is
            // still held. The two are distinct lock objects, so no lock upgrade happens.
            fillMergedMembers();
        } finally {
            template.lock.readLock().unlock();
        }
    }

    /**
     * @param parent the Group Container this group is a part of (the folder if it is a folder-local group).
     * @param name the name for the group.
     * @param description the description for this group
     * @param roles the role assignations that should be copied to the instance (use a {@link TreeMap} to keep them sorted)
     * @param members the membership this group should contain
     * @deprecated use  {@link #Group(GroupContainer, String, String, List, Collection)}.
     */
    @Deprecated
    public Group(@Nullable GroupContainer<?> parent, @Nullable String name, @CheckForNull String description, @CheckForNull Map<String, Boolean> roles, @CheckForNull Collection<String> members) {
        this.parent = parent;
        this.name = safeGroupName(name);
        this.description = description;
        this.roles = new TreeMap<>();
        if (roles != null) {
            for (Map.Entry<String, Boolean> entry : roles.entrySet()) {
                // Boolean true maps to the inherited encoding and false to the pinned one, both at
                // offset 0. A null Boolean would fail on unboxing.
                this.roles.put(entry.getKey(), entry.getValue() ? PROPAGATION : NO_PROPAGATION);
            }
        }
        // Only the legacy members set is filled. Users, groups and service accounts stay as their
        // empty field initializers.
        this.members = new TreeSet<>(members == null ? Collections.emptySet() : members);
        fillMergedMembers();
    }

    /**
     * @param parent the Group Container this group is a part of (the folder if it is a folder-local group).
     * @param name the name for the group.
     * @param description the description for this group
     * @param roleAssignments the role assignments that should be copied to the instance.
     * @param members the membership this group should contain
     */
    @Deprecated
    public Group(@Nullable GroupContainer<?> parent, @Nullable String name, @CheckForNull String description, @CheckForNull List<RoleAssignment> roleAssignments, @CheckForNull Collection<String> members) {
        this.parent = parent;
        this.name = safeGroupName(name);
        this.description = description;
        // toMap returns an empty TreeMap for null or empty input, so roles is never null after
        // this line.
        this.roles = RoleAssignment.toMap(roleAssignments);
        this.members = new TreeSet<>(members == null ? Collections.emptySet() : members);
        fillMergedMembers();
    }

    /**
     * @param parent the Group Container this group is a part of (the folder if it is a folder-local group).
     * @param name the name for the group.
     * @param description the description for this group
     * @param roleAssignments the role assignments that should be copied to the instance.
     * @param users the list of users for this group.
     * @param groups the list of groups for this group.
     */
    public Group(@Nullable GroupContainer<?> parent, @Nullable String name, @CheckForNull String description, @CheckForNull List<RoleAssignment> roleAssignments, @CheckForNull Collection<String> users, @CheckForNull Collection<String> groups) {
        this.parent = parent;
        this.name = safeGroupName(name);
        this.description = description;
        this.roles = RoleAssignment.toMap(roleAssignments);
        this.users = new TreeSet<>(users == null ? Collections.emptySet() : users);
        this.groups = new TreeSet<>(groups == null ? Collections.emptySet() : groups);
        // The merged union must be built last, after every set it reads has been assigned.
        fillMergedMembers();
    }

    /**
     * Used by ConverterImpl.newInstance. Service accounts are not a parameter; the converter sets
     * them after construction and then refills the merged set.
     */
    protected Group(@Nullable GroupContainer<?> parent, @Nullable String name, @CheckForNull String description, @CheckForNull List<RoleAssignment> roleAssignments, @CheckForNull Collection<String> members, @CheckForNull Collection<String> users, @CheckForNull Collection<String> groups ) {
        this.parent = parent;
        this.name = safeGroupName(name);
        this.description = description;
        this.roles = RoleAssignment.toMap(roleAssignments);
        this.members = new TreeSet<>(members == null ? Collections.emptySet() : members);
        this.users = new TreeSet<>(users == null ? Collections.emptySet() : users);
        this.groups = new TreeSet<>(groups == null ? Collections.emptySet() : groups);
        fillMergedMembers();
    }

    /**
     * Top-level form with no container. Until a parent is set, save persists nothing and getACL
     * falls back to NoPermissionsACL.
     */
    public Group(String name) {
        this(null, name);
    }

    /**
     * Returns the raw reference so tests can tell whether getShortMembership stored its result or
     * only returned it.
     */
    @Restricted(NoExternalUse.class)
    @VisibleForTesting
    /*package*/ Reference<List<AbstractAssignee>> getShortMembershipCache() {
        return shortMembership;
    }

    @Override
    public Group clone() {
        /* Even though this is not actually going to change the underlying structure, as the
            instance is Sealed, we go through the pain of asserting the lock to ensure data
            integrity when read, we just do nothing if it's sealed.
         */
        lock.readLock().lock();
        try {
            if (sealed) {
                // Calling clone on a sealed instance should return itself
                // this should be ok because callers should not use the clone result to modify
                // the actual instance as it would not be modified by it
                return this;
            }
            try {
                // Object.clone copies fields shallowly, including the lock, the hash cache and the
                // cache references. The lines below replace the collections and reset the caches,
                // so the copy keeps sharing only the lock object and the immutable hash cache with
                // this group.
                Group clone = (Group) super.clone();
                clone.roles = new TreeMap<>(clone.roles == null ? Collections.emptyMap() : clone.roles);
                // Each set is consolidated with the ID-strategy comparator, which drops spellings
                // the realm treats as one ID, and is then copied back into a natural-order
                // TreeSet. For example, with case-insensitive user and group strategies, {"Bob",
                // "bob"} becomes {"Bob"}, because the consolidating TreeSet keeps the first
                // element it sees.
                clone.members = new TreeSet<>(clone.members == null ? Collections.emptySet() : CompositeIdStrategyComparator.consolidate(clone.members, GroupMemberType.ALL));
                clone.users = new TreeSet<>(clone.users == null ? Collections.emptySet() : CompositeIdStrategyComparator.consolidate(clone.users, GroupMemberType.ALL));
                clone.groups = new TreeSet<>(clone.groups == null ? Collections.emptySet() : CompositeIdStrategyComparator.consolidate(clone.groups, GroupMemberType.ALL));
                // Service accounts use plain string comparison, so only exact duplicates merge.
                clone.serviceAccounts = new TreeSet<>(clone.serviceAccounts == null ? Collections.emptySet() : CompositeIdStrategyComparator.consolidate(clone.serviceAccounts, GroupMemberType.SERVICE_ACCOUNT));
                clone.mergedMembers = clone.mergedMembers == null ? null : new TreeSet<>(clone.mergedMembers);
                // The copy starts with no cached assignee lists and a fresh invalidation time.
                clone.resetCaches();
                return clone;
            } catch (CloneNotSupportedException e) { // should never happen
                throw new RuntimeException(e);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Requires the VIEW permission on the parent container before exposing the remote API object.
     */
    public final Api getApi() {
        parent.checkPermission(VIEW);
        return new Api(this);
    }

    /**
     * Treats the SID as a non-principal, so the realm's group ID strategy compares it.
     */
    @Deprecated
    public boolean isMatch(String sid){
        return isMatch(sid, false, this);
    }

    /**
     * Varargs form: the static overload supplies an all-false flags array, so every SID is
     * compared with the group ID strategy.
     */
    @Deprecated
    public boolean isMatch(String... sids) {
        return isMatch(sids, this);
    }

    /**
     * Instance forms delegate to the static breadth-first search starting at this group. The
     * principal flag chooses between the realm's user ID strategy and its group ID strategy.
     */
    public boolean isMatch(String sid, boolean principal) {
        return isMatch(sid, principal, this);
    }

    public boolean isMatch(String[] sids, boolean[] principals) {
        return isMatch(sids, principals, this);
    }

    /**
     * <p>
     * Checks whether the group matches the authentication by accounting for all the group members and assuming
     * the provided authentication of the relevant type.
     * </p>
     * @param authentication the authentication for the user.
     * @return {@code true} if it matches this group.
     */
    public boolean isMatch(Authentication authentication) {
        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        // Three slots are added beyond the authorities: the user name, then the everyone and
        // anonymous SIDs. With two authorities the arrays have length 5: index 0 holds the name, 1
        // and 2 the authorities, 3 everyone and 4 anonymous.
        boolean[] principals = new boolean[authorities.size() + 3];
        String[] sids = new String[authorities.size() + 3];
        int i = 0;
        // 1st, we add the username
        principals[i] = true;
        sids[i++] = authentication.getName();
        // 2nd, we add the actual granted authorities
        for (GrantedAuthority ga: authorities) {
            principals[i] = false;
            sids[i++] = ga.getAuthority();
        }
        // 3rd, the same way that we do for authenticated we add those as they
        // are always present for someone that is signed in.
        principals[i] = ACL.EVERYONE instanceof PrincipalSid;
        sids[i++] = EVERYONE_SID_NAME;
        principals[i] = ACL.ANONYMOUS instanceof PrincipalSid;
        sids[i] = ANONYMOUS_SID_NAME;
        return isMatch(sids, principals);
    }

    /**
     * Creates a new group with the members of this group and all in a flat membership list
     * given there is no type distinction between user, group, and service account in a single
     * member list of a group.
     * @return the new group.
     */
    protected Group asSingleMembersCollectionGroup(){
        // A HashSet is enough here because the constructor copies it into a TreeSet. A name
        // present in several typed sets collapses to one entry.
        Set<String> members = new HashSet<>();
        lock.readLock().lock();
        try {
            members.addAll(this.members == null ? Collections.emptySet() : this.members);
            members.addAll(this.users == null ? Collections.emptySet() : this.users);
            members.addAll(this.groups == null ? Collections.emptySet() : this.groups);
        } finally {
            lock.readLock().unlock();
        }
        // Roles travel through getRoleAssignments and RoleAssignment.toMap, so offsets and pinning
        // are preserved. The new group shares this group's parent and description.
        Group g=new Group(parent, name, description, getRoleAssignments(), members);
        // Service accounts are copied separately because this constructor takes no service-account
        // list.
        g.serviceAccounts = serviceAccounts == null ? null : new TreeSet<>(serviceAccounts);
        return g;
    }

    @Deprecated
    public static boolean isMatch(String[] sids, Group group) {
        return isMatch(sids, new boolean[sids.length], group);
    }

    /**
     * Reads the realm's ID strategies once per call and seeds the queue with the starting group.
     * The checked set stops revisits, so cyclic nesting ends; Group equality (name under the group
     * ID strategy, plus parent) decides what counts as already checked.
     */
    public static boolean isMatch(String[] sids, boolean[] principals, Group group) {
        SecurityRealm realm = Jenkins.get().getSecurityRealm();
        Set<Group> checked = new HashSet<>();
        Queue<Group> toCheck = new LinkedList<>();
        toCheck.add(group);
        return isMatch(sids, principals, toCheck, checked, realm.getUserIdStrategy(), realm.getGroupIdStrategy());
    }

    /**
     * Breadth-first walk over a group and its nested local groups. For each dequeued group it
     * snapshots the merged members and the nested group assignees under that group's read lock,
     * and releases the lock before comparing. It returns true on the first SID equal to a member
     * that is not itself a nested group's ID, and false once the queue drains.
     */
    private static boolean isMatch(String[] sids, boolean[] principals, Queue<Group> toCheck, Set<Group> checked, IdStrategy principalIdStrategy, IdStrategy nonPrincipalIdStrategy) {
        // Each SID needs its own principal flag. Mismatched lengths would pair SIDs with the wrong
        // strategy, so they are rejected before any work.
        if (principals.length != sids.length) {
            throw new IllegalArgumentException(String.format(
                "The principals array (length=%d) must be the same size as the sids array (length=%d)",
                principals.length, sids.length
            ));
        }

        while (!toCheck.isEmpty()) {
            Group group = toCheck.remove();
            // Marked before scanning, so a nested group that points back here is not enqueued
            // again.
            checked.add(group);
            // The lock is held only while reading; getMergedMembers returns a new set, so the
            // comparison loops run on a copy.
            group.lock.readLock().lock();
            Set<String> members;
            List<GroupAssignee> groupMembers;
            try {
                members = group.getMergedMembers();
                groupMembers = group.getGroupMembership();
            } finally {
                group.lock.readLock().unlock();
            }

            for (int i = 0; i < sids.length; i++) {
                String sid = sids[i];
                // Example: for a username SID with a case-insensitive user strategy, "ALICE"
                // matches member "alice". An authority SID is compared with the group strategy
                // instead.
                IdStrategy idStrategy = principals[i] ? principalIdStrategy : nonPrincipalIdStrategy;
                for (String member : members) {
                    if (idStrategy.equals(member, sid)) {
                        boolean falseMatch = false;
                        for (GroupAssignee groupMember : groupMembers) {
                            if (idStrategy.equals(groupMember.getId(), sid)) {
                                // a sid naming a nested group is not a direct match,
                                // the nested group is checked on its own
                                falseMatch = true;
                                break;
                            }
                        }
                        if (!falseMatch) {
                            return true;
                        }
                    }
                }
            }

            // Nested groups are queued only after all of this group's direct members failed to
            // match, so shallower groups are examined first.
            for (GroupAssignee groupMember : groupMembers) {
                if (!checked.contains(groupMember.getTarget())) {
                    toCheck.add(groupMember.getTarget());
                }
            }
        }
        return false;
    }

    @Deprecated
    public static boolean isMatch(String sid, Group group) {
        return isMatch(sid, false, group);
    }

    /**
     * Single-SID variant of the same breadth-first search, again seeded with the starting group.
     */
    public static boolean isMatch(String sid, boolean principal, Group group) {
        SecurityRealm realm = Jenkins.get().getSecurityRealm();
        Set<Group> checked = new HashSet<>();
        Queue<Group> toCheck = new LinkedList<>();
        toCheck.add(group);
        return isMatch(sid, principal, toCheck, checked, realm.getUserIdStrategy(), realm.getGroupIdStrategy());
    }

    /**
     * Same walk as the array form, with one SID and one strategy. The principal flag is fixed, so
     * the strategy is the same for every group visited.
     */
    private static boolean isMatch(String sid, boolean principal, Queue<Group> toCheck, Set<Group> checked, IdStrategy principalIdStrategy, IdStrategy nonPrincipalIdStrategy) {
        while (!toCheck.isEmpty()) {
            Group group = toCheck.remove();
            checked.add(group);
            group.lock.readLock().lock();
            Set<String> members;
            List<GroupAssignee> groupMembers;
            try {
                members = group.getMergedMembers();
                groupMembers = group.getGroupMembership();
            } finally {
                group.lock.readLock().unlock();
            }
            IdStrategy idStrategy = principal ? principalIdStrategy : nonPrincipalIdStrategy;
            for (String member : members) {
                if (idStrategy.equals(member, sid)) {
                    boolean falseMatch = false;
                    for (GroupAssignee groupMember : groupMembers) {
                        if (idStrategy.equals(groupMember.getId(), sid)) {
                            // a sid naming a nested group is not a direct match,
                            // the nested group is checked on its own
                            falseMatch = true;
                            break;
                        }
                    }
                    if (!falseMatch) {
                        return true;
                    }
                }
            }
            for (GroupAssignee groupMember : groupMembers) {
                if (!checked.contains(groupMember.getTarget())) {
                    toCheck.add(groupMember.getTarget());
                }
            }
        }
        return false;
    }

    protected Object readResolve() {
        // Also stamps lastCacheInvalidation with the current time; a deserialized instance would
        // otherwise hold zero there.
        resetCaches();
        // The lock is transient and so null after deserialization. It must exist before
        // fillMergedMembers below takes the write lock.
        lock = new ReentrantReadWriteLock();
        // The legacy set is consolidated with both strategies and each typed set with its own, so
        // duplicate spellings read from storage collapse to one. Every set also becomes non-null.
        this.members = initializeSet(members, GroupMemberType.ALL);
        this.users = initializeSet(users, GroupMemberType.USER);
        this.groups = initializeSet(groups, GroupMemberType.GROUP);
        this.serviceAccounts = initializeSet(serviceAccounts, GroupMemberType.SERVICE_ACCOUNT);
        fillMergedMembers();
        // Roles are not consolidated, only defaulted to an empty map.
        if (roles == null) {
            roles = new TreeMap<>();
        }
        return this;
    }

    /**
     * Null becomes an empty set. Otherwise, names equal under the comparator for the given type
     * collapse to one, and the result is re-sorted in natural string order. Without a running
     * Jenkins, consolidate returns the input unchanged and only the copy happens.
     */
    private TreeSet<String> initializeSet(final Set<String> setToSort, final GroupMemberType membersType) {
        final TreeSet<String> result;
        if (setToSort == null) {
            result = new TreeSet<>();
        } else {
            result = new TreeSet<>(CompositeIdStrategyComparator.consolidate(setToSort, membersType));
        }
        return result;
    }

    @Exported
    public String getDescription() {
        return description;
    }

    /**
     * Writes without taking the lock. doSetDescription and doConfigSubmit call it while holding
     * the write lock.
     */
    public void setDescription(String description) {
        if (!checkSealed()) {
            this.description = description;
        }
    }

    @Exported
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public GroupContainer<?> getParent() {
        return parent;
    }

    public void setParent(GroupContainer parent) {
        if (!checkSealed()) {
            this.parent = parent;
        }
    }

    @Restricted(DoNotUse.class) // for Jelly now, might get used in the UI in the future
    public String getRootUrl(Object obj) {
        return GroupContainerMixIn.getRootUrl(obj);
    }

    /**
     * URL-encodes the name with Util.rawEncode, so "dev team" becomes "dev%20team".
     */
    public String getShortUrl() {
        return Util.rawEncode(getName());
    }

    /**
     * Appends the encoded name and a trailing slash to the parent URL: with a parent URL ending in
     * "groups/" and the name "ops", the result ends in "groups/ops/". It throws when there is no
     * parent; safeGroupUrl catches that case.
     */
    @Exported
    public final String getUrl() {
        return getParent().getUrl() + getShortUrl() + "/";
    }

    @Restricted(DoNotUse.class)
    public String getRootUrl() {
        // Root URL of the parent container, with one trailing slash removed, for building absolute
        // links in views.
        final String rootUrl = GroupContainerMixIn.getRootUrl(getParent());
        return StringUtils.removeEnd(rootUrl,"/");
    }

    public String getImage() {
        return "symbol-group plugin-nectar-rbac";
    }

    @Deprecated
    public String getImageOf(String size) {
        return getImage();
    }

    public String makeImage(String imageName) {
        return ImageUtils.makeSvgIcon(imageName);
    }

    /**
     * Changing the name changes hashCode and the name part of equals. A group held in a hash-based
     * collection has to be taken out before renaming and put back afterwards.
     */
    public void setName(@CheckForNull String name) {
        if (!checkSealed()) {
            this.name = safeGroupName(name);
        }
    }

    @NonNull
    private static String safeGroupName(@CheckForNull String name) {
        return name == null ? "unknown" : name;
    }

    /**
     * Returns a path to the group if found, or fall back to the {@link GroupsRootAction}.
     * @param group the group
     * @return a path to the group details.
     */
    @NonNull
    public static String safeGroupUrl(@NonNull Group group) {
        // Any failure while building the URL, such as a missing parent, is logged at FINEST and
        // replaced by a top-level path. For a group named "ops" the fallback is "groups/ops".
        try {
            return group.getUrl();
        } catch (Exception e) {
            LOGGER.log(Level.FINEST, e, () -> "Failed to retrieve group URL, assuming top level group");
            return "groups/" + group.getShortUrl();
        }
    }

    @Deprecated
    public List<Permission> getPermissions() {
        lock.readLock().lock();
        try {
            List<Permission> result = new ArrayList<>();
            // Without a running strategy instance, or with no roles, the result is an empty list.
            RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            if (instance != null && roles != null && !roles.isEmpty()) {
                // Scans every permission against every role. It keeps those a role grants that are
                // enabled and whose permission group is not owned by Permission itself. A
                // permission granted by two roles is added twice, once per role.
                for (Permission p : Permission.getAll()) {
                    for (String role : roles.keySet()) {
                        if (instance.hasPermission(role, p) && p.getEnabled() && p.group.owner != Permission.class) {
                            result.add(p);
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Restricted(DoNotUse.class)
    public List<PermissionProxy> getPermissionProxies() {
        lock.readLock().lock();
        try {
            List<PermissionProxy> result = new ArrayList<>();
            RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            if (instance != null && roles != null && !roles.isEmpty()) {
                // Same scan over PermissionProxy entries, without the owner filter; a proxy
                // granted by several roles still appears once per role.
                for (PermissionProxy p : PermissionProxy.getAll()) {
                    for (String role : roles.keySet()) {
                        if (instance.hasPermission(role, p) && p.getEnabled()) {
                            result.add(p);
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Restricted(DoNotUse.class)
    public Map<PermissionProxy, Assignment> getPermissionProxyMap() {
        lock.readLock().lock();
        try {
            // Insertion order follows PermissionProxy.getAll. When several roles grant one proxy,
            // roles iterate in name order and each later role overwrites the decoded assignment,
            // so the alphabetically last granting role wins.
            Map<PermissionProxy, Assignment> result = new LinkedHashMap<>();
            RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            if (instance != null && roles != null && !roles.isEmpty()) {
                for (PermissionProxy p : PermissionProxy.getAll()) {
                    for (Map.Entry<String, Integer> role : roles.entrySet()) {
                        if (instance.hasPermission(role.getKey(), p) && p.getEnabled()) {
                            result.put(p, Assignment.decode(role.getValue()));
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Restricted(DoNotUse.class)
    public Map<PermissionProxy, AssignmentList> getPermissionProxyAssignmentsMap() {
        lock.readLock().lock();
        try {
            Map<PermissionProxy, AssignmentList> result = new LinkedHashMap<>();
            RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            if (instance != null && roles != null && !roles.isEmpty()) {
                for (PermissionProxy p : PermissionProxy.getAll()) {
                    for (Map.Entry<String, Integer> role : roles.entrySet()) {
                        if (instance.hasPermission(role.getKey(), p) && p.getEnabled()) {
                            // Each granting role extends the proxy's AssignmentList by copying the
                            // previous list and appending its own decoded assignment. Example:
                            // roles "a" (inherited at 0) and "b" (pinned at 1) both granting one
                            // proxy produce a list of two assignments, in that order.
                            result.put(p, new AssignmentList(result.get(p), Assignment.decode(role.getValue())));
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Deprecated
    public List<Permission> getPropagatedPermissions() {
        lock.readLock().lock();
        try {
            List<Permission> result = new ArrayList<>();
            RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            if (instance != null && roles != null && !roles.isEmpty()) {
                for (Permission p : Permission.getAll()) {
                    for (Map.Entry<String, Integer> entry : roles.entrySet()) {
                        // Only roles whose pinned bit is clear contribute, that is, assignments
                        // that flow down to child containers.
                        if ((entry.getValue() & NO_PROPAGATION_MASK) == 0 && instance.hasPermission(entry.getKey(), p) && p.getEnabled() &&
                                p.group.owner != Permission.class) {
                            result.add(p);
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Restricted(DoNotUse.class)
    public List<PermissionProxy> getPropagatedPermissionProxies() {
        lock.readLock().lock();
        try {
            List<PermissionProxy> result = new ArrayList<>();
            RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            if (instance != null && roles != null && !roles.isEmpty()) {
                for (PermissionProxy p : PermissionProxy.getAll()) {
                    for (Map.Entry<String, Integer> entry : roles.entrySet()) {
                        if ((entry.getValue() & NO_PROPAGATION_MASK) == 0 && instance.hasPermission(entry.getKey(), p) && p.getEnabled()) {
                            result.add(p);
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Walks the parent chain outward, nearest container first. A group with no parent yields an
     * empty list.
     */
    public List<GroupContainer> getParents() {
        List<GroupContainer> result = new ArrayList<>();
        for (GroupContainer<?> parent = getParent(); parent != null; parent = parent.getParent()) {
            result.add(parent);
        }
        return result;
    }

    /**
     * Compares content only: members, users, groups, service accounts and roles, ignoring name,
     * description and parent. Takes this group's read lock first, then the other group's.
     */
    public boolean equivalent(Group that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        lock.readLock().lock();
        try {
            that.lock.readLock().lock();
            try {
                // A null set on this side counts as empty; it fails only when the other side has
                // entries.
                if (members == null && that.members != null && !that.members.isEmpty()) {
                    return false;
                }
                Set<String> thatMembers = that.members == null ? Collections.emptySet() : that.members;
                // Exact inequality is not final. Sets of equal size are compared again after
                // consolidation by both ID strategies, so {"Bob"} and {"bob"} are equivalent when
                // both strategies ignore case. Sets of different sizes fail at once.
                if (members != null && !members.equals(thatMembers)) {
                    if (members.size() != thatMembers.size()) {
                        return false;
                    }
                    if (!CompositeIdStrategyComparator.consolidate(members, GroupMemberType.ALL).equals(
                            CompositeIdStrategyComparator.consolidate(thatMembers, GroupMemberType.ALL))) {
                        return false;
                    }
                }
                if (users == null && that.users != null && !that.users.isEmpty()) {
                    return false;
                }
                Set<String> thatUsers = that.users == null ? Collections.emptySet() : that.users;
                // Users and groups get no consolidation, so any spelling difference makes the two
                // groups not equivalent.
                if (users != null && !users.equals(thatUsers)) {
                    return false;
                }
                if (groups == null && that.groups != null && !that.groups.isEmpty()) {
                    return false;
                }
                Set<String> thatGroups = that.groups == null ? Collections.emptySet() : that.groups;
                if (groups != null && !groups.equals(thatGroups)) {
                    return false;
                }
                // Service accounts compare with Objects.equals, so a null set and an empty set
                // differ here, unlike the sets above.
                if (!Objects.equals(serviceAccounts, that.serviceAccounts)) {
                    return false;
                }
                // A null role map equals a null or empty one. Otherwise the maps must match
                // exactly, including the packed offset and pinning bits.
                if (roles == null) {
                    if (that.roles == null || that.roles.isEmpty()) {
                        return true;
                    }
                    return false;
                }
                return roles.equals(that.roles == null ? Collections.emptyMap() : that.roles);
            } finally {
                that.lock.readLock().unlock();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Group)) {
            return false;
        }

        // Hash codes come from the name's key under the group ID strategy. Names that differ only
        // in ways the strategy ignores share a hash and reach the checks below.
        if (hashCode() != o.hashCode()) {
            return false;
        }

        Group group = (Group) o;

        // Exact name equality is tried first, then the realm's group ID strategy; "Ops" and "ops"
        // are equal under a case-insensitive strategy. Members and roles are not compared here;
        // equivalent covers content.
        if (!name.equals(group.name)) {
            // Secondary check where the group id strategy is applied to the names.
            if (!Jenkins.get().getSecurityRealm().getGroupIdStrategy().equals(name, group.name)) {
                return false;
            }
        }
        // Parents must be equal as well, so same-named groups in different containers are
        // different groups.
        if (parent != null ? !parent.equals(group.parent) : group.parent != null) {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the cached hash when the name has changed or the realm now reports a different
     * group ID strategy object, so the hash follows the strategy in force.
     */
    @Override
    public int hashCode() {
        if (hash == null || !hash.validFor(name)) {
            hash = new HashCache(name);
        }
        return hash.code;
    }

    @Deprecated
    public void setMembers(List<String> members) {
        if (!checkSealed()) {
            lock.writeLock().lock();
            try {
                // Replaces the set's content in place under the write lock. Caches are reset and
                // the merged union rebuilt before unlocking, so no reader sees the new list with a
                // stale union.
                if (this.members == null) {
                    this.members = new TreeSet<>();
                } else {
                    this.members.clear();
                }
                this.members.addAll(members);
                resetCaches();
                fillMergedMembers();
            } finally {
                lock.writeLock().unlock();
            }
            // The listener runs after the lock is released and receives the caller's list as
            // given.
            GroupListener.fireOnMembersSet(this, GroupMemberType.ALL, members);
        }
    }

    /**
     * An alternative to migrate a group configuration from the previous marker that did not contain
     * the split into different collections for different assignee types.
     * @return {@code true} if the previous marker of the field "members" contains non-migrated members.
     */
    public boolean hasAmbiguousMembers() {
        lock.readLock().lock();
        try {
            // We try to avoid to expensive containment search for all the
            // possible member types. The cheapest test is checking for
            // non-emptiness of the members field.
            return members != null && !members.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each of these getters returns a new list copied under the read lock, so callers may modify
     * the result freely.
     */
    public List<String> getMembers() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(members == null ? Collections.emptyList() : members );
        } finally {
            lock.readLock().unlock();
        }
    }

    @Exported
    public List<String> getUsers() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(users == null ? Collections.emptyList() : users);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same replace-in-place pattern as setMembers, applied to the typed user set; setGroups below
     * does the same for groups.
     */
    public void setUsers(List<String> users) {
        if (!checkSealed()) {
            lock.writeLock().lock();
            try {
                if (this.users == null) {
                    this.users = new TreeSet<>();
                } else {
                    this.users.clear();
                }
                this.users.addAll(users);
                resetCaches();
                fillMergedMembers();
            } finally {
                lock.writeLock().unlock();
            }
            GroupListener.fireOnMembersSet(this, GroupMemberType.USER, users);
        }
    }

    @Exported
    public List<String> getGroups() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(groups == null ? Collections.emptyList() : groups);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setGroups(List<String> groups) {
        if (!checkSealed()) {
            lock.writeLock().lock();
            try {
                if (this.groups == null) {
                    this.groups = new TreeSet<>();
                } else {
                    this.groups.clear();
                }
                this.groups.addAll(groups);
                resetCaches();
                fillMergedMembers();
            } finally {
                lock.writeLock().unlock();
            }
            GroupListener.fireOnMembersSet(this, GroupMemberType.GROUP, groups);
        }
    }

    @Exported
    public List<String> getServiceAccounts() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(serviceAccounts == null ? Collections.emptyList() : serviceAccounts);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setServiceAccounts(List<String> serviceAccounts) throws Failure {
        // Every name is validated before the sealed check or any change, so one invalid entry
        // throws Failure and leaves the set untouched, even on a sealed group.
        serviceAccounts.forEach(this::validateServiceAccount);
        if (!checkSealed()) {
            lock.writeLock().lock();
            try {
                if (this.serviceAccounts == null) {
                    this.serviceAccounts = new TreeSet<>();
                } else {
                    this.serviceAccounts.clear();
                }
                this.serviceAccounts.addAll(serviceAccounts);
                resetCaches();
                fillMergedMembers();
            } finally {
                lock.writeLock().unlock();
            }
            GroupListener.fireOnMembersSet(this, GroupMemberType.SERVICE_ACCOUNT, serviceAccounts);
        }
    }

    /**
     * Exported to the remote API under the name "members". Copies the union without taking the
     * lock; isMatch calls it while holding the read lock.
     */
    @Exported(name = "members")
    public Set<String> getMergedMembers() {
        return new TreeSet<>(mergedMembers == null ? Collections.emptySet() : mergedMembers);
    }

    /**
     * Rebuilds the union from scratch instead of patching it, so removals from any typed set are
     * reflected, and a name present in two sets appears once. It takes the write lock, which is
     * reentrant for a writer, but the read lock cannot be upgraded, so a caller holding only this
     * group's read lock must not call it.
     */
    private void fillMergedMembers() {
        lock.writeLock().lock();
        try {
            mergedMembers = new TreeSet<>();
            if (members != null && !members.isEmpty()) {
                mergedMembers.addAll(members);
            }
            if (users != null && !users.isEmpty()) {
                mergedMembers.addAll(users);
            }
            if (groups != null && !groups.isEmpty()) {
                mergedMembers.addAll(groups);
            }
            if (serviceAccounts != null && !serviceAccounts.isEmpty()) {
                mergedMembers.addAll(serviceAccounts);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Replaces every role in place from the given list; in toMap, later entries for the same role
     * overwrite earlier ones. Caches are not reset because the assignee lists do not depend on
     * roles. The listener fires after this method's own unlock, but doGrantRole and doRevokeRole
     * call it while still holding the write lock.
     */
    public void setRoleAssignments(List<RoleAssignment> roleAssignments) {
        if (!checkSealed()) {
            lock.writeLock().lock();
            try {
                if (roles == null) {
                    roles = new TreeMap<>();
                } else {
                    roles.clear();
                }
                roles.putAll(RoleAssignment.toMap(roleAssignments));
            } finally {
                lock.writeLock().unlock();
            }
            GroupListener.fireOnRolesGranted(this, roleAssignments);
        }
    }

    @Deprecated
    public void setRoles(Map<String, Boolean> members) {
        if (!checkSealed()) {
            List<RoleAssignment> roleAssignments = new ArrayList<>();
            // true maps to an inherited assignment and false to a pinned one, both at offset 0.
            for (Map.Entry<String, Boolean> entry : members.entrySet()) {
                roleAssignments.add(new RoleAssignment(entry.getKey(), entry.getValue()));
            }
            setRoleAssignments(roleAssignments);
        }
    }

    /**
     * Gets the shortened version of the membership of this group, basically the first
     * {@link #SHORT_MEMBERSHIP_SIZE} entries of this group.
     * @return {@link List} of short-form assignee objects.
     */
    public List<AbstractAssignee> getShortMembership() {
        lock.readLock().lock();
        try {
            // Drops the caches first if the plugin configuration changed since they were built.
            invalidateCacheIfOutdated();

            List<AbstractAssignee> shortMembershipRefValue = getReferencedValue(shortMembership);
            if (shortMembershipRefValue == null) {
                boolean cache = canCacheMemberships();
                shortMembershipRefValue = new ArrayList<AbstractAssignee>();
                // Fills from the legacy set first, then users, groups and service accounts, until
                // SHORT_MEMBERSHIP_SIZE entries are collected. For example, 7 members and 5 users
                // give all 7 members, then the first 3 users.
                fillShortMembership(shortMembershipRefValue, members, GroupMemberType.ALL);
                fillShortMembership(shortMembershipRefValue, users, GroupMemberType.USER);
                fillShortMembership(shortMembershipRefValue, groups, GroupMemberType.GROUP);
                fillShortMembership(shortMembershipRefValue, serviceAccounts, GroupMemberType.SERVICE_ACCOUNT);
                if (cache) {
                    shortMembership = new SoftReference<>(shortMembershipRefValue);
                }
            }
            return shortMembershipRefValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * count starts at the number of entries already in the list and rises on each loop test, so
     * once the list holds SHORT_MEMBERSHIP_SIZE entries, later calls add nothing.
     */
    private void fillShortMembership(@NonNull final List<AbstractAssignee> shortMembershipRefValue, final Collection<String> assignees, @NonNull final GroupMemberType type) {
        if (assignees != null && !assignees.isEmpty()) {
            int count = shortMembershipRefValue.size();
            Iterator<String> iterator = assignees.iterator();
            while (count++ < SHORT_MEMBERSHIP_SIZE && iterator.hasNext()) {
                shortMembershipRefValue.add(lookupMembership(iterator.next(), type));
            }
        }
    }

    public List<AbstractAssignee> getMembership() {
        lock.readLock().lock();
        try {
            invalidateCacheIfOutdated();

            List<AbstractAssignee> membership = getReferencedValue(this.membership);
            if (membership == null) {
                boolean cache = canCacheMemberships();
                List<GroupAssignee> groupMembership = new ArrayList<>();
                List<AbstractAssignee> shortMembership = new ArrayList<>();
                membership = new ArrayList<>();
                // Builds the full list in the order legacy members, users, groups, service
                // accounts. Legacy entries are flagged ambiguous because their kind was resolved
                // with GroupMemberType.ALL.
                if (members != null || users != null || groups != null) {
                    LOGGER.log(Level.FINEST, "Evaluating membership from named members: {0}", members);
                    if (members != null && !members.isEmpty()) {
                        membership.addAll(members.stream().map(member -> {
                            final AbstractAssignee assignee = lookupMembership(member, GroupMemberType.ALL);
                            assignee.setAmbiguous(true);
                            return assignee;
                        }).collect(Collectors.toList()));
                    }
                    if (users != null && !users.isEmpty()) {
                        membership.addAll(users.stream().map(user -> lookupMembership(user, GroupMemberType.USER)).collect(Collectors.toList()));
                    }
                    if (groups != null && !groups.isEmpty()) {
                        membership.addAll(groups.stream().map(group -> lookupMembership(group, GroupMemberType.GROUP)).collect(Collectors.toList()));
                    }
                    if (serviceAccounts != null && !serviceAccounts.isEmpty()) {
                        serviceAccounts.stream().map(sa -> lookupMembership(sa, GroupMemberType.SERVICE_ACCOUNT)).forEach(membership::add);
                    }
                    // The short list and the nested-group list come from the same resolution, so
                    // one rebuild refreshes all three caches, and later getShortMembership and
                    // getGroupMembership calls reuse them.
                    shortMembership = membership.stream().limit(SHORT_MEMBERSHIP_SIZE).collect(Collectors.toList());
                    groupMembership = membership.stream()
                            .filter(v -> v instanceof GroupAssignee)
                            .map(v -> (GroupAssignee) v)
                            .collect(Collectors.toList());
                }
                // All three lists are stored only once caching is allowed. Until then, every call
                // resolves the members again through lookupMembership.
                if (cache) {
                    this.membership = new SoftReference<>(membership);
                    this.groupMembership = new SoftReference<>(groupMembership);
                    this.shortMembership = new SoftReference<>(shortMembership);
                }
            }
            return membership;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Resolves only local groups through the parent container: names from the legacy set that are
     * not built-in assignees, plus every typed group name. Names with no local group, including
     * external groups, are left out, and a group with no parent returns an empty list. isMatch
     * uses this list to decide which nested groups to visit.
     */
    public List<GroupAssignee> getGroupMembership() {
        lock.readLock().lock();
        try {
            invalidateCacheIfOutdated();

            List<GroupAssignee> groupMembership = getReferencedValue(this.groupMembership);
            if (groupMembership == null) {
                boolean cache = canCacheMemberships();
                groupMembership = new ArrayList<>();
                if (members != null) {
                    for (String member : members) {
                        if (BuiltInAssigneesRootAction.lookup(member) == null) {
                            if (parent != null) {
                                Group g = parent.lookupGroup(member);
                                if (g != null) {
                                    groupMembership.add(new GroupAssignee(g));
                                }
                            }
                        }
                    }
                }
                if (groups != null) {
                    for (String group : groups) {
                        if (parent != null) {
                            Group g = parent.lookupGroup(group);
                            if (g != null) {
                                groupMembership.add(new GroupAssignee(g));
                            }
                        }
                    }
                }
                if (cache) {
                    this.groupMembership = new SoftReference<>(groupMembership);
                }
            }
            return groupMembership;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Null when no reference was stored or the garbage collector cleared it; callers treat both
     * cases as a cache miss.
     */
    private <T> T getReferencedValue(Reference<T> reference) {
        return reference == null ? null : reference.get();
    }

    /**
     * Example: caches reset at time 1000 and a configuration save at 1500 give 1500 ≥ 1000, so the
     * caches drop and resetCaches records the current time, say 2000. Later calls see 1500 < 2000
     * and keep the caches until the next change.
     */
    private void invalidateCacheIfOutdated() {
        long lastContextRefresh = RoleMatrixAuthorizationPlugin.getInstance().getLastModifiedMillis();
        // a zero refresh time means the system may be initializing or re-initializing
        if (lastContextRefresh != 0 && lastContextRefresh >= lastCacheInvalidation) {
            LOGGER.log(Level.FINEST, "Invalidating membership caches as there was a context refresh");
            resetCaches();
        } else {
            LOGGER.log(Level.FINEST, "No need to invalidate membership caches (lastContextRefresh: {0}, lastCacheInvalidation: {1})", new Object[]{
                    lastContextRefresh, lastCacheInvalidation
            });
        }
    }

    /**
     * Classifies a name by trying, in turn, built-in assignees, local groups, external groups,
     * service accounts and users, each step only when memberType allows it. If nothing matches, it
     * returns InvalidAssignee when the checks confirmed the name is neither a user nor a group,
     * and UnknownAssignee when any check was inconclusive.
     */
    @Restricted(NoExternalUse.class)
    @VisibleForTesting
    /*package*/ AbstractAssignee lookupMembership(String member, GroupMemberType memberType) {
        if (memberType == GroupMemberType.ALL || memberType == GroupMemberType.USER) {
            BuiltInAssignee builtInAssignee = BuiltInAssigneesRootAction.lookup(member);
            if (builtInAssignee != null) {
                LOGGER.log(Level.FINEST, "{0} is a system role", member);
                return builtInAssignee;
            }
        }

        // notAGroup becomes false only when the realm could not give a definite answer, which
        // keeps such a name Unknown rather than Invalid at the end.
        boolean notAGroup = true;
        if (memberType == GroupMemberType.ALL || memberType == GroupMemberType.GROUP) {
            // local groups are checked before external ones
            if (parent != null) {
                Group g = parent.lookupGroup(member);
                if (g != null) {
                    LOGGER.log(Level.FINEST, "{0} is a local group", member);
                    return new GroupAssignee(g);
                }
            }

            try {
                // A non-null result means the realm knows the group. For a GROUP lookup, a null
                // answer ends the search as Unknown; for ALL, the name moves on to the service
                // account and user checks.
                GroupDetails groupDetails = RoleMatrixAuthorizationPlugin.getGroupDetails(member);
                if (groupDetails != null) {
                    LOGGER.log(Level.FINEST, "{0} is an external group", member);
                    return new ExternalGroupAssignee(groupDetails);
                }
                if (memberType == GroupMemberType.GROUP) {
                    LOGGER.log(Level.FINEST, "{0} is unknown", member);
                    return new UnknownAssignee(member, memberType);
                } else {
                    LOGGER.log(Level.FINE, "The SecurityRealm looks broken. A call to loadGroupByGroupname({0}) returned null.", member);
                    notAGroup = true;
                }
            } catch (UserMayOrMayNotExistException2 e) { // the group may or may not exist
                LOGGER.log(Level.FINEST, "Could not determine if " + member + " is an external group", e);
                notAGroup = false;
            } catch (UsernameNotFoundException e) { // Yes it doesn't exist
                LOGGER.log(Level.FINEST, "Confirmed that " + member + " is not an external group", e);
                notAGroup = true;
            } catch (RuntimeException e) { // the security realm may be having issues
                LOGGER.log(Level.FINE, "The SecurityRealm may be having issues. loadGroupByGroupName(" + member + ") threw a RuntimeException", e);
                notAGroup = false;
            }
        }

        if (memberType == GroupMemberType.ALL || memberType == GroupMemberType.SERVICE_ACCOUNT) {
            // A slash separates a folder path from the account name: "team/app/deployer" means
            // account "deployer" in folder "team/app". Without a slash, the account is looked up
            // globally.
            int slash = member.lastIndexOf('/');
            if (slash == -1) {
                ServiceAccount sa = ServiceAccount.get(member);
                if (sa != null) {
                    // Global accounts carry no folder path in their assignee.
                    return new ServiceAccountAssignee(null, sa);
                } else {
                    LOGGER.warning(() -> "no such service account " + member);
                }
            } else {
                String saFolderPath = member.substring(0, slash);
                AbstractFolder saFolder = Jenkins.get().getItemByFullName(saFolderPath, AbstractFolder.class);
                ServiceAccount sa = ServiceAccount.get(member.substring(slash + 1), saFolder);
                if (sa != null) {
                    // A folder account is accepted only for a group whose container is an item
                    // that is that folder or lies below it. With folder "a/b", container "a/b/c"
                    // passes the prefix test "a/b/", while "a/bc" does not.
                    if (parent instanceof ProxyGroupContainer && ((ProxyGroupContainer<?, ?>) parent).getContainer() instanceof Item) {
                        Item container = ((Item) ((ProxyGroupContainer<?, ?>) parent).getContainer());
                        if (container == saFolder || container.getFullName().startsWith(saFolderPath + '/')) {
                            return new ServiceAccountAssignee(saFolderPath, sa);
                        } else {
                            LOGGER.warning(() -> container + " is not inside " + saFolderPath + " so refusing to interpret " + member + " as a service account in " + parent);
                        }
                    } else {
                        LOGGER.warning(() -> "cannot check if " + parent + " is inside " + saFolderPath + " and so whether to interpret " + member + " as a service account");
                    }
                } else {
                    LOGGER.warning(() -> "no such service account " + member);
                }
            }
        }

        // Stays FALSE for GROUP and SERVICE_ACCOUNT lookups, so an unresolved name of those types
        // ends as Invalid whenever notAGroup is still true.
        Fuzzy isAUser = Fuzzy.FALSE;
        if (memberType == GroupMemberType.ALL || memberType == GroupMemberType.USER) {
            // Get the user from the security realm, don't trust User.get(name, false)
            isAUser = RoleMatrixAuthorizationPlugin.getUserExists(member);
            if (Fuzzy.TRUE.equals(isAUser)) {
                LOGGER.log(Level.FINEST, "{0} is an user", member);
                // User.get is called with the create flag set, so a user record exists for the
                // name afterwards.
                return new UserAssignee(User.get(member, true, Collections.emptyMap()));
            }
        }

        // Invalid requires both a definite "not a user" (Fuzzy.FALSE, or the user check skipped)
        // and no inconclusive group lookup. Every other combination ends as Unknown.
        if (Fuzzy.FALSE.equals(isAUser) && notAGroup) {
            LOGGER.log(Level.FINEST, "{0} is invalid", member);
            return new InvalidAssignee(member, memberType);
        }
        LOGGER.log(Level.FINEST, "{0} is unknown", member);
        return new UnknownAssignee(member, memberType);
    }

    /**
     * Clears only the three soft-referenced lists and stamps the time; mergedMembers is separate
     * and is rebuilt by fillMergedMembers. It takes no lock: mutators call it under the write
     * lock, and the getters reach it under the read lock through invalidateCacheIfOutdated.
     */
    private void resetCaches() {
        this.shortMembership = null;
        this.membership = null;
        this.groupMembership = null;
        lastCacheInvalidation = System.currentTimeMillis();
    }

    /**
     * Caching waits until Jenkins lists the root proxy group container action among its actions,
     * and a null Jenkins instance leaves it off. While the flag is false, every call rescans the
     * actions and logs a warning naming the group.
     */
    @Restricted(NoExternalUse.class)
    @VisibleForTesting
    /*package*/ boolean canCacheMemberships() {
        if (!cacheMemberships) {
            Jenkins jenkins = Jenkins.getInstance();
            if (jenkins != null) {
                for (Action action : jenkins.getActions()) {
                    if (action instanceof RootProxyGroupContainer.RootProxyGroupContainerAction) { // if it's ready to check the root, we're ready to cache
                        cacheMemberships = true;
                        break;
                    }
                }
            }
            if (!cacheMemberships) {
                LOGGER.log(Level.WARNING, "Cannot cache group [{0}] membership", name);
            }
        }
        return cacheMemberships;
    }

    public boolean hasRoles() {
        lock.readLock().lock();
        try {
            return roles != null && !roles.isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Inherited assignments apply at their own offset and every deeper one; pinned assignments
     * apply only at exactly their offset. Example: a role stored as inherited at offset 1 answers
     * true for offsets 1, 2 and 3 and false for 0, while the same role stored as pinned at 1
     * answers true only for 1.
     */
    public boolean hasRoleAtOffset(String role, int offset) {
        lock.readLock().lock();
        try {
            Integer value = roles == null ? null : roles.get(role);
            if (value == null) {
                return false;
            }
            final boolean inherited = (value & NO_PROPAGATION_MASK) == 0;
            final int assignedOffset = value & DEPTH_OFFSET_MASK;
            return inherited ? assignedOffset <= offset : assignedOffset == offset;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Converts an offset measured from the given container into one measured from this group's
     * parent by walking up one level per step. If any container passed on the way filters the
     * role, the answer is false; reaching the top without meeting the parent also gives false,
     * which covers every group without a parent. Example: with a direct child of the parent and
     * offset 0, the child's filters are checked and the lookup uses offset 1.
     */
    public boolean hasRoleAtOffset(String role, GroupContainer<?> container, int offset) {
        lock.readLock().lock();
        try {
            // bias the offset correctly by scanning up to the specified container or return false if not found
            while (container != parent && container != null) {
                try {
                    final Set<String> hiddenRoles = container.getRoleFilters();
                    if (hiddenRoles.contains(role)) {
                    return false;
                    }
                    offset++;
                } finally {
                    container = container.getParent();
                }
            }
            return container != null && hasRoleAtOffset(role, offset);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Decodes the packed map into assignments in role-name order; an empty or null map gives a new
     * empty list.
     */
    @Exported
    public List<RoleAssignment> getRoleAssignments() {
        lock.readLock().lock();
        try {
            return RoleAssignment.fromMap(roles);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Every assigned role name, regardless of offset or pinning, unlike getRoles.
     */
    public List<String> getAllRoles() {
        lock.readLock().lock();
        try {
            return roles == null ? Collections.emptyList() : new ArrayList<>(roles.keySet());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Roles that apply at offset 0; the deprecated boolean form maps forChild to offset 1.
     */
    @Exported
    public List<String> getRoles() {
        return getRoles(false);
    }

    @Deprecated
    public List<String> getRoles(boolean forChild) {
        return getRoles(forChild ? 1 : 0);
    }

    /**
     * Keeps roles whose offset is at most forOffset, minus pinned roles whose offset is lower than
     * forOffset. Example with A inherited at 0, B pinned at 0 and C inherited at 2: offset 0 gives
     * A and B, offset 1 gives only A, and offset 2 gives A and C.
     */
    private List<String> innerGetRoles(int forOffset) {
        lock.readLock().lock();
        try {
            final List<String> result;
            if (roles == null) {
                result = new ArrayList<>();
            } else {
                result = new ArrayList<>(roles.size());
                for (Map.Entry<String, Integer> entry : roles.entrySet()) {
                    int offset = entry.getValue() & DEPTH_OFFSET_MASK;
                    if (offset > forOffset) {
                        continue;
                    }
                    boolean pinnedRole = (entry.getValue() & NO_PROPAGATION_MASK) != 0;
                    if (forOffset > offset && pinnedRole) {
                        continue;
                    }
                    result.add(entry.getKey());
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Keeps only roles the plugin configuration still defines and sorts them by name. If the
     * configuration cannot be obtained, the unfiltered list is returned, still sorted.
     */
    public List<String> getRoles(int forOffset) {
        final List<String> result = innerGetRoles(forOffset);
        RoleMatrixAuthorizationConfig config;
        try {
            config = RoleMatrixAuthorizationPlugin.getConfig();
        } catch (IllegalStateException e) { // we are dead already
            config = null;
        }
        if (config != null) { // should not actually happen, but the results may be wrong if it ever does
            result.retainAll(config.getRoles());
        }
        Collections.sort(result);
        return result;
    }

    /**
     * True when the four sets together hold more than SHORT_MEMBERSHIP_SIZE names, which is when
     * the short list leaves entries out; 10 names give false and 11 give true. A name stored in
     * two sets counts twice, as it does in the short list.
     */
    public boolean isLargeMembership() {
        lock.readLock().lock();
        try {
            int membersSize = members == null ? 0 : members.size();
            int usersSize = users == null ? 0 : users.size();
            int groupsSize = groups == null ? 0 : groups.size();
            int serviceAccountsSize = serviceAccounts == null ? 0: serviceAccounts.size();
            return membersSize + usersSize + groupsSize + serviceAccountsSize > SHORT_MEMBERSHIP_SIZE;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unknown roles and a null map answer true; only a stored pinned bit answers false, whatever
     * the offset.
     */
    public boolean doesPropagateToChildren(String role) {
        lock.readLock().lock();
        try {
            if (roles == null) {
                return true;
            }
            Integer value = roles.get(role);
            return value == null || (value & NO_PROPAGATION_MASK) == 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns zero both for an unknown role and for one assigned at offset 0.
     */
    public int assignmentOffset(String role) {
        lock.readLock().lock();
        try {
            if (roles == null) {
                return 0;
            }
            Integer value = roles.get(role);
            return value == null ? 0 : value & DEPTH_OFFSET_MASK;
        } finally {
            lock.readLock().unlock();
        }
    }

    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doConfigSubmit(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException, Descriptor.FormException {
        // The permission is checked before the write lock is taken, because checkPermission
        // asserts that the write lock is not held.
        checkPermission(CONFIGURE);
        lock.writeLock().lock();
        try {
            final RoleMatrixAuthorizationStrategyImpl instance = RoleMatrixAuthorizationStrategyImpl.getInstance();
            // A missing strategy instance aborts before anything changes.
            if (instance == null) {
                throw new IOException("too late");
            }

            // A blank submitted name keeps the current name, so only a submitted name is
            // checked.
            String name = Util.fixEmptyAndTrim(req.getSubmittedForm().getString("name"));
            if (name != null) {
                // checkGoodName throws a Failure for names Jenkins rejects, which leaves the name
                // unchanged. An accepted new name also changes hashCode and equals.
                Jenkins.checkGoodName(name);
                this.name = name;
            }
            setDescription(Util.fixEmptyAndTrim(req.getSubmittedForm().getString("description")));

            // Roles are rebuilt from scratch: unassigned rows and roles missing from the form are
            // dropped, not kept.
            Map<String, Integer> roles = new TreeMap<>();
            Object reqRoles = req.getSubmittedForm().get("roles");
            // An array holds one entry per role. A lone object is handled the same way, but its
            // offset is never read, so it is stored at offset 0.
            if (reqRoles instanceof JSONArray) {
                for (Object role : ((JSONArray)reqRoles)) {
                    if (role instanceof JSONObject) {
                        JSONObject roleObject = (JSONObject) role;
                        String roleName = roleObject.getString("name");
                        boolean assigned = "true".equalsIgnoreCase(roleObject.getString("assigned"));
                        boolean inheritable = "true".equalsIgnoreCase(roleObject.getString("inheritable"));
                        int offset = 0;
                        try {
                            // A non-numeric offset leaves the default of 0.
                            offset = Integer.parseInt(roleObject.getString("offset"));
                        } catch (NumberFormatException e) {
                            // keep the default offset
                        }
                        if (assigned) {
                            if (offset == 0) {
                                roles.put(roleName, inheritable ? PROPAGATION : NO_PROPAGATION);
                            } else {
                                // The offset is masked to the low 12 bits before the pinned bit is
                                // added: offset 3 pinned stores NO_PROPAGATION_MASK + 3, and an
                                // offset of 4097 would be stored as 1.
                                roles.put(roleName,
                                        (inheritable ? PROPAGATION : NO_PROPAGATION) + (offset & DEPTH_OFFSET_MASK));

                            }
                        }
                    }
                }
            } else if (reqRoles instanceof JSONObject) {
                JSONObject roleObject = (JSONObject) reqRoles;
                String roleName = roleObject.getString("name");
                boolean assigned = "true".equalsIgnoreCase(roleObject.getString("assigned"));
                boolean inheritable = "true".equalsIgnoreCase(roleObject.getString("inheritable"));
                if (assigned) {
                    roles.put(roleName, inheritable ? PROPAGATION : NO_PROPAGATION);
                }
            }
            // Only role names contained in the strategy's getGroups() collection survive.
            roles.keySet().retainAll(instance.getGroups());
            this.roles = roles;
        } finally {
            lock.writeLock().unlock();
        }
        // Saved after unlocking, because save asserts the write lock is not held. The listener
        // then receives the roles as stored.
        save();

        GroupListener.fireOnRolesGranted(this, RoleAssignment.fromMap(roles));
        // Redirects using the possibly new name, relative to the current group URL.
        rsp.sendRedirect2("../" + getShortUrl() + "/");
    }

    @Restricted(NoExternalUse.class)
    public AutoCompletionCandidates doAutoCompleteGroup(@QueryParameter String value) {
        AutoCompletionCandidates candidates = new AutoCompletionCandidates();
        // Callers without ADMINISTER get no suggestions.
        if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
            return candidates;
        }
        Set<String> all = new TreeSet<>();
        // Collects group names from this group's container and every ancestor, excluding this
        // group's own name, that start with the typed text, ignoring case under English rules.
        for (GroupContainer<?> container: getParents()) {
            container.getGroups().stream()
                    .map(Group::getName)
                    .filter(n -> !n.equals(getName()))
                    .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(value.toLowerCase(Locale.ENGLISH)))
                    .forEach(all::add);
        }
        // Also offers the caller's own authorities except "authenticated". The TreeSet sorts the
        // combined names and removes duplicates.
        for (GrantedAuthority auth : Jenkins.getAuthentication2().getAuthorities()) {
            String authority = auth.getAuthority();
            if (authority != null
                    && !authority.equals("authenticated")
                    && authority.toLowerCase(Locale.ENGLISH).startsWith(value.toLowerCase(Locale.ENGLISH))) {
                all.add(authority);
            }
        }
        all.forEach(candidates::add);
        return candidates;
    }

    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doSubmitDescription(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException {
        doSetDescription(req.getParameter("description"));
        rsp.sendRedirect(".");
    }

    /**
     * These form handlers add one typed member through addMember, which checks permission and
     * resolves the name, and then redirect back to the group page.
     */
    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doSubmitNewUser(StaplerRequest req, StaplerResponse rsp,
                                @QueryParameter(required = true) String user) throws IOException {
        addMember(user, GroupMemberType.USER);
        rsp.sendRedirect(".");
    }

    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doSubmitNewGroup(StaplerRequest req, StaplerResponse rsp,
                                 @QueryParameter(required = true) String group) throws IOException, ServletException {
        addMember(group, GroupMemberType.GROUP);
        rsp.sendRedirect(".");
    }

    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doSubmitNewServiceAccount(StaplerRequest req, StaplerResponse rsp,
                                          @QueryParameter(required = true) String serviceAccount) throws IOException {
        addMember(serviceAccount, GroupMemberType.SERVICE_ACCOUNT);
        rsp.sendRedirect(".");
    }

    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doSubmitRemoveMember(StaplerRequest req, StaplerResponse rsp,
                                     @QueryParameter(required = true) String member,
                                     @QueryParameter(required = true) String type) throws IOException {
        // valueOf throws IllegalArgumentException for an unknown type name, and it is not caught
        // here.
        removeMember(member, GroupMemberType.valueOf(type));
        rsp.sendRedirect(".");
    }

    @RequirePOST
    @Restricted(NoExternalUse.class)
    public void doSubmitMigrateMember(StaplerRequest req, StaplerResponse rsp,
                                     @QueryParameter(required = true) String member,
                                     @QueryParameter(required = true) String as) throws IOException {
        try {
            // The value is upper-cased, so "group" and "user" select the matching GroupMemberAs
            // constant; any other value becomes a Failure.
            migrateMember(member, GroupMemberAs.valueOf(as.toUpperCase()));
        } catch (IllegalArgumentException e) {
            throw new Failure("Converting member as '"+ as +"' is invalid. Use either 'group' or 'user'");
        }
        rsp.sendRedirect(".");
    }

    /**
     * Moves a legacy untyped member into users or groups under the write lock, then saves after
     * unlocking. mergedMembers needs no refill because the same string moves between two sets that
     * both feed the union. The legacy entry is removed by exact string, not by ID strategy.
     */
    void migrateMember(final String member, final GroupMemberAs as) throws IOException {
        checkPermission(MANAGE);
        boolean shouldSave = false;
        lock.writeLock().lock();
        try {
            final Set<String> destinationCollection;
            if (as == GroupMemberAs.GROUP) {
                if (groups == null) {
                    groups = new TreeSet<>();
                }
                destinationCollection = groups;
            } else {
                if (users == null) {
                    users = new TreeSet<>();
                }
                destinationCollection = users;
            }
            destinationCollection.add(member);
            if (members != null && !members.isEmpty()) {
                members.remove(member);
            }
            resetCaches();
            shouldSave = true;
        } finally {
            lock.writeLock().unlock();
        }
        if (shouldSave) {
            save();
        }
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    @Deprecated
    public void doAddMember(@QueryParameter(required = true) String name) throws java.io.IOException, ServletException {
        addMember(name, GroupMemberType.ALL);
    }

    /**
     * Each endpoint adds one name as the given type. The deprecated doAddMember above stores the
     * name in the legacy untyped set without resolving it.
     */
    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doAddUser(@QueryParameter(required = true) String name) throws java.io.IOException {
        addMember(name, GroupMemberType.USER);
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doAddGroup(@QueryParameter(required = true) String name) throws java.io.IOException {
        addMember(name, GroupMemberType.GROUP);
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doAddServiceAccount(@QueryParameter(required = true) String name) throws IOException {
        addMember(name, GroupMemberType.SERVICE_ACCOUNT);
    }

    void addMember(final String name, final GroupMemberType memberType) throws java.io.IOException {
        checkPermission(MANAGE);
        boolean shouldSave = false;
        lock.writeLock().lock();
        try {
            if (!checkSealed()) {
                // Blank names are ignored after trimming: nothing is stored or saved, although the
                // listener below still fires.
                String member = StringUtils.trimToNull(name);
                if (member != null) {
                    // Typed additions resolve the name first, and the resolved assignee must
                    // report the same member type as the one requested. Otherwise the final branch
                    // logs and throws Failure, and nothing is stored.
                    AbstractAssignee assignee = memberType == GroupMemberType.ALL ? null : lookupMembership(member, memberType);
                    Set<String> membershipCollection;
                    if (memberType == GroupMemberType.ALL) {
                        if (members == null) {
                            members = new TreeSet<>();
                        }
                        membershipCollection = members;
                    } else if (memberType == GroupMemberType.USER && assignee.getMemberType() == GroupMemberType.USER) {
                        if (users == null) {
                            users = new TreeSet<>();
                        }
                        membershipCollection = users;
                    } else if (memberType == GroupMemberType.GROUP && assignee.getMemberType() == GroupMemberType.GROUP) {
                        if (groups == null) {
                            groups = new TreeSet<>();
                        }
                        membershipCollection = groups;
                    } else if (memberType == GroupMemberType.SERVICE_ACCOUNT && assignee.getMemberType() == GroupMemberType.SERVICE_ACCOUNT){
                        // Service accounts are also checked for existence and folder scope; a
                        // Failure here leaves the set unchanged.
                        validateServiceAccount(member);
                        if (serviceAccounts == null) {
                            serviceAccounts = new TreeSet<>();
                        }
                        membershipCollection = serviceAccounts;
                    } else {
                        LOGGER.severe("Trying to add a member '" + member + "' but there is a mismatch between the member type '" +
                                memberType.name() + "' and the actual returned member type  ('" + assignee.getMemberType() +
                                "') of the assignee of type " + assignee.getClass().getName());
                        throw new Failure("Can not determine how to add the member '" + member + "'");
                    }
                    // Before the name is added, every stored entry equal to it under the type's
                    // comparator (after trimming) is removed, so the new spelling replaces the old
                    // one instead of sitting beside it. Example: with case-insensitive user IDs,
                    // adding "Alice" removes a stored "alice".
                    Comparator<String> comparator = new CompositeIdStrategyComparator(memberType);
                    Iterator<String> iterator = membershipCollection.iterator();
                    while (iterator.hasNext()) {
                        String m = iterator.next();
                        if (comparator.compare(m.trim(), member) == 0) {
                            iterator.remove();
                        }
                    }
                    membershipCollection.add(member);
                    // The union is refilled and the caches reset before unlocking, so readers
                    // never see the new member without its merged entry.
                    fillMergedMembers();
                    resetCaches();
                    shouldSave = true;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (shouldSave) {
            save();
        }
        // Fires with the untrimmed name whenever the call returns normally, even when a blank name
        // or a sealed group left everything unchanged.
        GroupListener.fireOnMemberAdded(this, memberType, name);
    }

    /**
     * Global names must match a configured account exactly. A folder-scoped "folder/name" must
     * exist in that folder, and the folder must be the group's item container or one of its
     * ancestors; groups with no parent, or whose container is not an item, are refused.
     */
    private void validateServiceAccount(String name) throws Failure {
        if (!ServiceAccount.enabled()) {
            // Every service-account name is refused while the feature is disabled.
            throw new Failure("disabled");
        }
        int slash = name.lastIndexOf('/');
        if (slash == -1) {
            if (RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts().stream().noneMatch(sa -> sa.name().equals(name))) {
                throw new Failure("Service account '" + name + "' does not exist");
            }
        } else {
            String folderPath = name.substring(0, slash);
            String saName = name.substring(slash + 1);
            if (ServiceAccount.get(saName, Jenkins.get().getItemByFullName(folderPath, AbstractFolder.class)) == null) {
                throw new Failure("Service account '" + saName + "' does not exist in folder '" + folderPath + "'");
            }
            if (parent instanceof ProxyGroupContainer && ((ProxyGroupContainer<?, ?>) parent).getContainer() instanceof Item) {
                Item container = ((Item) ((ProxyGroupContainer<?, ?>) parent).getContainer());
                String containerPath = container.getFullName();
                // Example: folder "team" accepts containers "team" and "team/app" but not
                // "teamwork".
                if (!containerPath.equals(folderPath) && !containerPath.startsWith(folderPath + '/')) {
                    throw new Failure("Service account '" + name + "' is defined in folder '" + folderPath + "' which is not an ancestor of the group's container '" + containerPath + "'");
                }
            } else if (parent == null) {
                throw new Failure("Cannot add a folder-scoped service account to a group until that group is assigned to a container");
            } else {
                throw new Failure("Cannot add a folder-scoped service account to a group not inside a folder");
            }
        }
    }

    /**
     * Builds the full candidate list just to test whether it is empty, and so inherits its MANAGE
     * check: a caller without MANAGE gets an access error rather than false.
     */
    @Restricted(DoNotUse.class)
    public boolean canAddServiceAccount() {
        return ServiceAccount.enabled() && !doFillServiceAccountItems().isEmpty();
    }

    @Restricted(DoNotUse.class)
    public ListBoxModel doFillServiceAccountItems() {
        checkPermission(MANAGE);
        ArrayList<ServiceAccountAssignee> saas = new ArrayList<>();
        // Starts with every global account; these carry no folder path.
        for (ServiceAccount sa : RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts()) {
            saas.add(new ServiceAccountAssignee(null, sa));
        }
        if (parent instanceof ProxyGroupContainer && ((ProxyGroupContainer<?, ?>) parent).getContainer() instanceof Item) {
            Item container = ((Item) ((ProxyGroupContainer<?, ?>) parent).getContainer());
            // Walks from the group's item container up through its item parents. Each level whose
            // group container is a folder proxy adds its own accounts, tagged with that level's
            // full name.
            for (Item level = container; level != null; level = level.getParent() instanceof Item ? ((Item) level.getParent()) : null) {
                GroupContainer<?> levelGroupContainer = GroupContainerLocator.locate(level);
                if (levelGroupContainer instanceof FolderProxyGroupContainer) {
                    for (ServiceAccount sa : ((FolderProxyGroupContainer<?>) levelGroupContainer).getServiceAccounts()) {
                        saas.add(new ServiceAccountAssignee(level.getFullName(), sa));
                    }
                }
            }
        }
        // Drops candidates whose assignee ID is already listed among the group's service accounts.
        saas.removeIf(saa -> getServiceAccounts().contains(saa.getId()));
        // The option label is the display name, and the value is the ID the form submits back.
        return new ListBoxModel(saas.stream().map(saa -> new ListBoxModel.Option(saa.getDisplayName(), saa.getId())).toList());
    }

    /**
     * Each endpoint removes one name from the set of its type; this deprecated one targets the
     * legacy untyped set.
     */
    @Restricted(NoExternalUse.class)
    @RequirePOST
    @Deprecated
    public void doRemoveMember(@QueryParameter(required = true) String name) throws java.io.IOException, ServletException {
        removeMember(name, GroupMemberType.ALL);
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doRemoveUser(@QueryParameter(required = true) String name) throws java.io.IOException, ServletException {
        removeMember(name, GroupMemberType.USER);
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doRemoveGroup(@QueryParameter(required = true) String name) throws java.io.IOException, ServletException {
        removeMember(name, GroupMemberType.GROUP);
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doRemoveServiceAccount(@QueryParameter(required = true) String name) throws java.io.IOException, ServletException {
        removeMember(name, GroupMemberType.SERVICE_ACCOUNT);
    }

    void removeMember(final String name, final GroupMemberType memberType) throws java.io.IOException {
        checkPermission(MANAGE);
        // The flag starts true, so every call that passes the permission check saves, even when
        // nothing was removed.
        boolean shouldSave = true;
        lock.writeLock().lock();
        try {
            if (!checkSealed()) {
                String member = StringUtils.trimToNull(name);
                if (member != null) {
                    Set<String> membershipCollection;
                    // Any type other than ALL, USER or SERVICE_ACCOUNT is treated as a group.
                    if (memberType == GroupMemberType.ALL) {
                        if (members == null) {
                            members = new TreeSet<>();
                        }
                        membershipCollection = members;
                    } else if (memberType == GroupMemberType.USER) {
                        if (users == null) {
                            users = new TreeSet<>();
                        }
                        membershipCollection = users;
                    } else if (memberType == GroupMemberType.SERVICE_ACCOUNT) {
                        if (serviceAccounts == null) {
                            serviceAccounts = new TreeSet<>();
                        }
                        membershipCollection = serviceAccounts;
                    } else {
                        if (groups == null) {
                            groups = new TreeSet<>();
                        }
                        membershipCollection = groups;
                    }
                    if (!membershipCollection.isEmpty()) {
                        // Removes every stored spelling equal to the name under the type's
                        // comparator. For USER with case-insensitive IDs, removing "Bob" also
                        // drops a stored "bob".
                        Comparator<String> comparator = new CompositeIdStrategyComparator(memberType);
                        Iterator<String> iterator = membershipCollection.iterator();
                        while (iterator.hasNext()) {
                            String m = iterator.next();
                            if (comparator.compare(m.trim(), member) == 0) {
                                iterator.remove();
                            }
                        }
                        resetCaches();
                        shouldSave = true;
                    }
                    // The merged set is rebuilt from the typed sets, so it drops whatever spelling
                    // the loop above removed, and keeps a name another typed set still holds.
                    if (mergedMembers != null) {
                        fillMergedMembers();
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (shouldSave) {
            save();
        }
        // Fires with the untrimmed name after saving.
        GroupListener.fireOnMemberRemoved(this, memberType, name);
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doSetDescription(@QueryParameter(required = true) String description) throws java.io.IOException, ServletException {
        checkPermission(MANAGE);
        boolean shouldSave = false;
        lock.writeLock().lock();
        try {
            if (!checkSealed()) {
                setDescription(description);
                shouldSave = true;
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (shouldSave) {
            save();
        }
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doGrantRole(
            @QueryParameter(required = true) String role,
            @QueryParameter(required = true) int offset,
            @QueryParameter(required = true) boolean inherited
    ) throws java.io.IOException, ServletException {
        checkPermission(CONFIGURE);
        lock.writeLock().lock();
        try {
            String effectiveRole = StringUtils.trimToNull(role);
            if (effectiveRole == null) {
                throw new java.io.IOException("Role is null or blank: '" + role + "'");
            }
            // Only offsets 0, 1 and 2 are accepted through this endpoint.
            if (offset < 0 || offset > 2) {
                throw new java.io.IOException("Offset " + offset + " is out of bounds: [0..2]");
            }

            RoleAssignment newAssignment = new RoleAssignment(effectiveRole, inherited, offset);
            List<RoleAssignment> oldRoleAssignments = getRoleAssignments();
            List<RoleAssignment> newRoleAssignments = new ArrayList<>(oldRoleAssignments.size() + 1);
            RoleAssignment overriden = null;
            // An existing assignment of the same role (exact name match) is replaced in place,
            // keeping list order; otherwise the new assignment is appended.
            for (final RoleAssignment roleAssignment : oldRoleAssignments) {
                if (roleAssignment.getRole().equals(effectiveRole)) {
                    newRoleAssignments.add(newAssignment);
                    overriden = roleAssignment;
                } else {
                    newRoleAssignments.add(roleAssignment);
                }
            }
            if (overriden != null) {
                LOGGER
                        .log(Level.INFO, "Role assignment {0} has been overriden in {1}. New value: {2}",
                                new Object[]{overriden.getRole(), getName(), newAssignment});
            } else {
                newRoleAssignments.add(newAssignment);
                LOGGER.log(Level.INFO, "Granted new role to group {0}: {1}", new Object[]{getName(), newAssignment});
            }
            // Called while this method still holds the write lock. The reentrant lock lets
            // setRoleAssignments take it again, so its listener runs with this lock held.
            setRoleAssignments(newRoleAssignments);
        } finally {
            lock.writeLock().unlock();
        }
        // Saved only after unlocking, because save asserts that the write lock is not held.
        save();
    }

    @Restricted(NoExternalUse.class)
    @RequirePOST
    public void doRevokeRole(
            @QueryParameter(required = true) String role
    ) throws java.io.IOException, ServletException {
        checkPermission(CONFIGURE);
        lock.writeLock().lock();
        try {
            String effectiveRole = StringUtils.trimToNull(role);
            if (effectiveRole == null) {
                throw new java.io.IOException("Role is null or blank: '" + role + "'");
            }
            List<RoleAssignment> oldRoleAssignments = getRoleAssignments();
            List<RoleAssignment> newRoleAssignments = new ArrayList<>(oldRoleAssignments.size());
            RoleAssignment deleted = null;
            for (final RoleAssignment roleAssignment: oldRoleAssignments) {
                if (roleAssignment.getRole().equals(effectiveRole)) {
                    deleted = roleAssignment;
                } else {
                    newRoleAssignments.add(roleAssignment);
                }
            }
            // Revoking a role that is not assigned only logs a warning; the unchanged list is
            // still written back and saved.
            if (deleted != null) {
                LOGGER.log(Level.INFO, "Role assignment {0} has been revoked from {1}", new Object[]{deleted.getRole(), getName()});
            } else {
                LOGGER.log(Level.WARNING, "Cannot revoke role {0} from {1}. Role assignment does not exist", new Object[]{effectiveRole, getName()});
            }
            setRoleAssignments(newRoleAssignments);
        } finally {
            lock.writeLock().unlock();
        }
        save();
    }

    /**
     * Persists through the parent container, so a group with no parent is not persisted. It must
     * be called without holding this group's write lock or monitor, which the assertion checks
     * when assertions are enabled.
     */
    private void save() throws IOException {
        checkLockedByCurrentThread();
        if (parent != null) {
            parent.save();
        }
    }

    // jenkins url magic
    @RequirePOST
    public void doDoDelete(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException, InterruptedException {
        // Requires DELETE, asks the parent to remove this group, then redirects to the parent's
        // page when a response is present.
        checkPermission(DELETE);
        if (parent != null) {
            parent.deleteGroup(this);
        }
        if (rsp != null) {
            rsp.sendRedirect2(req.getContextPath() + "/" + getParent().getUrl());
        }
    }

    public String getSearchUrl() {
        return getShortUrl();
    }

    /**
     * Permissions come from the parent's ACL; a group with no parent falls back to
     * NoPermissionsACL.
     */
    public ACL getACL() {
        if (parent != null) {
            return parent.getACL();
        }
        return NoPermissionsACL.getInstance();
    }

    /**
     * The assertion comes first: checking a permission while holding this group's write lock trips
     * it, which is why callers check before locking.
     */
    public void checkPermission(Permission permission) {
        checkLockedByCurrentThread();
        getACL().checkPermission(permission);
    }

    public boolean hasPermission(Permission permission) {
        checkLockedByCurrentThread();
        return getACL().hasPermission(permission);
    }

    /**
     * Orders by name under the realm's group ID strategy only; parents play no part, unlike in
     * equals.
     */
    @Override
    public int compareTo(Group o) {
        IdStrategy idStrategy = Jenkins.get().getSecurityRealm().getGroupIdStrategy();
        return idStrategy.compare(getName(), o.getName());
    }

    @Override
    public String toString() {
        // The nested getters take the read lock again while it is held here, which the reentrant
        // lock allows.
        lock.readLock().lock();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Group{");
            sb.append("name='").append(getName()).append('\'');
            GroupContainer<?> parent = getParent();
            if (parent != null) {
                sb.append(", parent=").append(parent);
            }
            String description = getDescription();
            if (description != null) {
                sb.append(", description='").append(description).append('\'');
            }
            sb.append(", roles=").append(getRoleAssignments());
            sb.append(", users=").append(getUsers());
            sb.append(", groups=").append(getGroups());
            sb.append(", serviceAccounts=").append(serviceAccounts);
            sb.append('}');
            return sb.toString();
        } finally {
            lock.readLock().unlock();
        }
    }

    public final boolean isSealed() {
        return sealed;
    }

    /**
     * Sealing cannot be undone here. Afterwards, checkSealed blocks setters and member edits, and
     * clone returns this same instance.
     */
    public final void seal() {
        this.sealed = true;
    }

    /**
     * Returns true when the caller must skip its change. With FAIL_ON_MODIFY_SEALED set it throws
     * instead; otherwise it logs a warning with a fresh exception, so the log carries the caller's
     * stack trace.
     */
    protected final boolean checkSealed() {
        if (sealed) {
            if (FAIL_ON_MODIFY_SEALED) {
                throw new IllegalStateException("Sealed " + this.getClass().getName() + " is being modified.");
            }
            LOGGER.log(Level.WARNING,
                    "Sealed " + this.getClass().getName() + " is being modified. Call is being ignored.",
                    new IllegalStateException());
        }
        return sealed;
    }

    /**
     * These assertions run only when assertions are enabled in the JVM (-ea). They detect a held
     * write lock or object monitor, but not a held read lock.
     */
    private void checkLockedByCurrentThread() {
        assert !lock.isWriteLockedByCurrentThread() : new IllegalStateException("The caller of this method is holding the write lock for the current group. This can cause deadlock");
        assert !Thread.holdsLock(this) : new IllegalStateException("The caller of this method is holding a lock for the current group. This can cause deadlock");
    }

    /**
     * XStream converter that writes groups as flat child elements and reads them back, including
     * legacy untyped member elements.
     */
    public static class ConverterImpl implements Converter {

        /**
         * Writes under the group's read lock: the name, the description when non-empty, then
         * member, user, group and service-account elements, and finally role elements.
         */
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            Group group = (Group) source;
            group.lock.readLock().lock();
            try {
                writer.startNode("name");
                writer.setValue(group.name);
                writer.endNode();
                if (!StringUtils.isEmpty(group.description)) {
                    writer.startNode("description");
                    writer.setValue(group.description);
                    writer.endNode();
                }

                // Each set is consolidated before writing, so spellings the realm treats as one ID
                // are written once. Without a running Jenkins, the set is written as stored.
                Set<String> members = CompositeIdStrategyComparator.consolidate(group.members, GroupMemberType.ALL);
                if (members != null) {
                    for (String assignee : members) {
                        writer.startNode("member");
                        writer.setValue(assignee);
                        writer.endNode();
                    }
                }
                if (group.users != null) {
                    CompositeIdStrategyComparator.consolidate(group.users, GroupMemberType.USER)
                            .stream()
                            .forEach(user -> {
                                writer.startNode("user");
                                writer.setValue(user);
                                writer.endNode();
                            });
                }
                if (group.groups != null) {
                    CompositeIdStrategyComparator.consolidate(group.groups, GroupMemberType.GROUP)
                            .stream().forEach(g -> {
                                writer.startNode("group");
                                writer.setValue(g);
                                writer.endNode();
                            });
                }
                if (group.serviceAccounts != null) {
                    CompositeIdStrategyComparator.consolidate(group.serviceAccounts, GroupMemberType.SERVICE_ACCOUNT)
                            .stream().forEach(sa -> {
                        writer.startNode("service-account");
                        writer.setValue(sa);
                        writer.endNode();
                    });
                }

                Map<String, Integer> roles = group.roles;
                if (roles != null) {
                    for (Map.Entry<String, Integer> role : roles.entrySet()) {
                        writer.startNode("role");
                        // Default values are omitted: an inherited role at offset 0 is written as
                        // a bare role element, while a pinned role at offset 2 gets
                        // propagateToChildren="false" and offsetFromParent="2".
                        if ((role.getValue() & NO_PROPAGATION_MASK) != 0) {
                            writer.addAttribute("propagateToChildren", "false");
                        }
                        if ((role.getValue() & DEPTH_OFFSET_MASK) > 0) {
                            writer.addAttribute("offsetFromParent", Integer.toString(role.getValue() & DEPTH_OFFSET_MASK));
                        }
                        writer.setValue(role.getKey());
                        writer.endNode();
                    }
                }
            } finally {
                group.lock.readLock().unlock();
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            String name = null;
            String description = null;
            List<String> members = new ArrayList<String>();
            List<String> users = new ArrayList<>();
            List<String> groups = new ArrayList<>();
            List<String> serviceAccounts = new ArrayList<>();
            List<RoleAssignment> roleAssignments = new ArrayList<RoleAssignment>();

            // Detects an extra wrapper element named after this class whose first child is
            // "group". The reader steps into it here and steps back out in the finally block
            // below.
            final boolean wrapped = Group.class.getName().equals(reader.getNodeName()) && reader.hasMoreChildren() &&
                    "group".equals(((ExtendedHierarchicalStreamReader) reader).peekNextChild());
            if (wrapped) {
                // extra wrapping that should not actually be present
                reader.moveDown();
            }
            try {
                // Each moveDown is paired with a moveUp in the inner finally, so the reader's
                // depth stays balanced even when an element throws.
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String nodeName = reader.getNodeName();
                    try {
                        if ("name".equals(nodeName)) {
                            name = reader.getValue();
                        } else if ("description".equals(nodeName)) {
                            description = reader.getValue();
                        } else if ("member".equals(nodeName)) {
                            // Empty member elements are skipped silently. An empty user, group or
                            // service-account element fails its branch condition and reaches the
                            // logging branch at the end.
                            if (!reader.getValue().isEmpty()) {
                                members.add(reader.getValue());
                            }
                        } else if ("user".equals(nodeName) && !reader.getValue().isEmpty()) {
                            users.add(reader.getValue());
                        } else if ("group".equals(nodeName) && !reader.getValue().isEmpty()) {
                            groups.add(reader.getValue());
                        } else if ("service-account".equals(nodeName) && !reader.getValue().isEmpty()) {
                            serviceAccounts.add(reader.getValue());
                        } else if ("role".equals(nodeName)) {
                            final String propagateToChildren = reader.getAttribute("propagateToChildren");
                            final String offsetFromParent = reader.getAttribute("offsetFromParent");
                            // A missing offset attribute means 0, and a non-numeric one throws
                            // NumberFormatException out of the converter. The role is inherited
                            // unless propagateToChildren reads "false", ignoring case and
                            // surrounding spaces.
                            int offset = StringUtils.isEmpty(offsetFromParent) ? 0 : Integer.parseInt(offsetFromParent);
                            boolean inherited = propagateToChildren == null || !"false".equalsIgnoreCase(propagateToChildren.trim());
                            roleAssignments.add(new RoleAssignment(reader.getValue(), inherited, offset));
                        } else {
                            Logger.getLogger(RoleMatrixAuthorizationStrategyImpl.class.getName()).log(Level.WARNING, "Ignoring extra content ({0}) in group", nodeName);
                        }
                    } finally {
                        // don't forget
                        reader.moveUp();
                    }
                }
            } finally {
                if (wrapped) {
                    reader.moveUp();
                }
            }
            // service accounts are set afterwards and the merged members refilled
            Group g = newInstance(name, description, roleAssignments, members, users, groups);
            if (!serviceAccounts.isEmpty()) {
                g.serviceAccounts = new TreeSet<>(serviceAccounts);
                g.fillMergedMembers();
            }
            return g;
        }

        @Deprecated
        protected Group newInstance(String name, String description, List<String> members, Map<String, Boolean> roles, List<String> users, List<String> groups) {
            List<RoleAssignment> roleAssignments = null;
            if (roles != null) {
                roleAssignments = new ArrayList<RoleAssignment>(Math.max(1, roles.size()));
                for (Map.Entry<String, Boolean> entry : roles.entrySet()) {
                    roleAssignments.add(new RoleAssignment(entry.getKey(), entry.getValue()));
                }
            }
            return newInstance(name, description, roleAssignments, members, users, groups);
        }

        /**
         * Subclass converters can override this method to build their own Group type; by default
         * it uses the protected constructor with a null parent.
         */
        protected Group newInstance(String name, String description, List<RoleAssignment> roleAssignments, List<String> members, List<String> users, List<String> groups) {
            return new Group(null, name, description, roleAssignments, members, users, groups);
        }

        /**
         * Matches Group exactly, so subclasses are not handled by this converter.
         */
        public boolean canConvert(Class type) {
            return Group.class == type;
        }
    }

    /**
     * Collects the assignments of a role at the different offsets, so that callers can query
     * whether the role is granted or assigned at a given offset.
     */
    public static class AssignmentList implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Kept in insertion order. Entries are added only in the constructors, each copying the
         * previous list, so an instance never changes after construction.
         */
        private final List<Assignment> assignments = new ArrayList<>();

        public AssignmentList() { }

        public AssignmentList(@CheckForNull AssignmentList previous, Assignment assignment) {
            if (previous != null) {
                this.assignments.addAll(previous.assignments);
            }
            this.assignments.add(assignment);
        }

        /**
         * Evaluates if the assignment results in a positive evaluation for the current
         * assignment list at the provided offset. Positive implies that it has the exact
         * offset.
         * @param offset to corroborate against.
         * @return {@code true} if granted at the current offset, {@code false} otherwise.
         */
        public boolean isGrantedAt(int offset) {
            // Example: with an inherited assignment at 0 and a pinned one at 2, isGrantedAt(2) is
            // true and isGrantedAt(1) is false.
            for (Assignment a: assignments) {
                if (a.getOffset() == offset) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Evaluates if the role applies at the given offset.
         * @param offset to corroborate against.
         * @return {@code true} if there is an assignment at exactly that offset, or an inherited
         *         assignment at a lower offset.
         */
        public boolean isAssignedAt(int offset) {
            // With the same list, isAssignedAt(1) and isAssignedAt(3) are true through the
            // inherited assignment at 0.
            for (Assignment a: assignments) {
                // 1st case is that it has an assignment at the same level, whether inherited or not.
                //
                // 2nd case is that the assignment is made at a lower offset and is inherited,
                // so the role propagates down to the offset queried.
                if (a.getOffset() == offset || (a.getOffset() < offset && a.isInherited())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * This class represents a role assignment by storing the offset and the "inherited"
     * state from the encoded value as well as providing methods to encode and decode it.
     */
    @ExportedBean
    public static class Assignment implements Serializable {
        private final int offset;
        private final boolean inherited;

        /**
         * Splits a packed value: the assignment is inherited when the pinned bit is clear, and its
         * offset comes from the low 12 bits. Unboxing a null value throws.
         */
        private static Assignment decode(Integer value) {
            return new Assignment((value & NO_PROPAGATION_MASK) == 0, value & DEPTH_OFFSET_MASK);
        }

        /**
         * The default assignment is inherited at offset 0.
         */
        public Assignment() {
            this(true);
        }

        public Assignment(boolean inherited) {
            this(inherited, 0);
        }

        public Assignment(boolean inherited, int offset) {
            this.inherited = inherited;
            this.offset = offset;
        }

        @Exported
        public int getOffset() {
            return offset;
        }

        @Exported
        public boolean isInherited() {
            return inherited;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Assignment)) {
                return false;
            }

            Assignment that = (Assignment) o;

            if (inherited != that.inherited) return false;
            if (offset != that.offset) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = offset;
            result = 31 * result + (inherited ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Assignment{");
            if (!inherited) {
                sb.append(", inherited=").append(inherited);
            }
            if (offset != 0) {
                sb.append(", offset=").append(offset);
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * Inverse of decode. Offset 0 reuses the shared constants; otherwise the offset is masked
         * to 12 bits and the pinned bit is added when not inherited, so pinned at 3 gives
         * NO_PROPAGATION_MASK + 3. An offset of 4096 is nonzero but masks to 0, so it encodes the
         * same as offset 0.
         */
        Integer encode() {
            if (offset == 0) {
                return inherited ? Group.PROPAGATION : Group.NO_PROPAGATION;
            }
            return (offset & DEPTH_OFFSET_MASK) + (inherited ? 0 : NO_PROPAGATION_MASK);
        }
    }

    public static class RoleAssignment extends Assignment {
        private final String role;

        public RoleAssignment(String role) {
            this(role, true);
        }

        public RoleAssignment(String role, boolean inherited) {
            this(role, inherited, 0);
        }

        public RoleAssignment(String role, boolean inherited, int offset) {
            super(inherited, offset);
            // A null role name throws NullPointerException at construction.
            this.role = Objects.requireNonNull(role);
        }

        @Exported
        public String getRole() {
            return role;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires the exact same class, so a RoleAssignment never equals a plain Assignment
            // with the same offset and inheritance.
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            RoleAssignment that = (RoleAssignment) o;
            if (!role.equals(that.role)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + role.hashCode();
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("RoleAssignment{");
            sb.append("'").append(role).append('\'');
            if (!isInherited()) {
                sb.append(", inherited=").append(isInherited());
            }
            if (getOffset() != 0) {
                sb.append(", offset=").append(getOffset());
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * Same bit split as Assignment.decode, with the map key kept as the role name.
         */
        static RoleAssignment decode(Map.Entry<String, Integer> entry) {
            return new RoleAssignment(entry.getKey(), (entry.getValue() & NO_PROPAGATION_MASK) == 0, entry.getValue() & DEPTH_OFFSET_MASK);
        }

        /**
         * Returns a new mutable list in the map's iteration order, which is role-name order for
         * the TreeMaps used in this class.
         */
        static List<RoleAssignment> fromMap(Map<String, Integer> map) {
            if (map == null || map.isEmpty()) {
                return new ArrayList<>();
            }
            List<RoleAssignment> result = new ArrayList<>(map.size());
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                result.add(decode(entry));
            }
            return result;
        }

        /**
         * Later assignments for the same role overwrite earlier ones. Null or empty input gives a
         * new, mutable, empty TreeMap.
         */
        static Map<String, Integer> toMap(List<RoleAssignment> assignments) {
            if (assignments == null || assignments.isEmpty()) {
                return new TreeMap<>();
            }
            Map<String, Integer> result = new TreeMap<>();
            for (final RoleAssignment assignment : assignments) {
                result.put(assignment.getRole(), assignment.encode());
            }
            return result;
        }
    }

    /**
     * Permission group for the group permissions.
     */
    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Group.class, Messages._Group_Permissions_Title());

    /**
     * Permission that grants the ability to configure group.
     */
    public static final Permission CONFIGURE = new Permission(PERMISSIONS, "Configure", Messages._Group_ConfigurePermission_Description(), Permission.CONFIGURE, PermissionScope.JENKINS);
    /**
     * Permission that grants the ability to retrieve the info associated with each group. Does not include the ability to edit or delete the group.
     */
    public static final Permission VIEW = new Permission(PERMISSIONS, "View", Messages._Group_ViewPermission_Description(), Permission.READ, PermissionScope.JENKINS);
    /**
     * Permission that grants the ability to add new groups.
     */
    public static final Permission CREATE = new Permission(PERMISSIONS, "Create", Messages._Group_CreatePermission_Description(), Permission.UPDATE, PermissionScope.JENKINS);
    /**
     * Permission that grants the ability to manage groups.
     */
    public static final Permission MANAGE = new Permission(PERMISSIONS, "Manage",
        ServiceAccount.enabled() ? Messages._Group_ManagePermission_Description_sa() : Messages._Group_ManagePermission_Description(),
        Permission.UPDATE, PermissionScope.JENKINS);
    /**
     * Permission that grants the ability to remove groups.
     */
    public static final Permission DELETE = new Permission(PERMISSIONS, "Delete", Messages._Group_DeletePermission_Description(), Permission.DELETE, PermissionScope.JENKINS);

    /**
     * Permission that grants visibility of {@link Role}s.
     */
    public static final Permission ROLE_VIEW = Role.VIEW;

    /**
     * Permission that grants the ability to generate API tokens for service accounts in the context of the group.
     */
    public static final Permission CREATE_TOKEN = new Permission(PERMISSIONS, "CreateToken", Messages._Group_CreateTokenPermission_Description(), Permission.UPDATE, ServiceAccount.enabled(), new PermissionScope[] { PermissionScope.JENKINS });
    /**
     * Treats two member names as one ID when the realm's strategies say so for the member type. It
     * is used to consolidate sets and to find existing spellings in addMember and removeMember.
     */
    @SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE", justification = "For the love of code sanity never ever ever serialize this instance.")
    private static class CompositeIdStrategyComparator implements Comparator<String> {
        /**
         * Strategies are captured when the comparator is built, defaulting to case-insensitive
         * when Jenkins is not running.
         */
        IdStrategy user = getUserIdStrategy();
        IdStrategy group = getGroupIdStrategy();
        GroupMemberType membersType;

        public CompositeIdStrategyComparator(GroupMemberType membersType) {
            this.membersType = membersType;
        }

        private IdStrategy getUserIdStrategy() {
            final Jenkins jenkins = Jenkins.getInstanceOrNull();
            return jenkins != null ? jenkins.getSecurityRealm().getUserIdStrategy() : IdStrategy.CASE_INSENSITIVE;
        }

        private IdStrategy getGroupIdStrategy() {
            final Jenkins jenkins = Jenkins.getInstanceOrNull();
            return jenkins != null ? jenkins.getSecurityRealm().getGroupIdStrategy() : IdStrategy.CASE_INSENSITIVE;
        }

        /**
         * Without a running Jenkins, the input set itself is returned, possibly null. Otherwise a
         * new sorted set is built (empty for null input), where the first element in the input's
         * iteration order wins among equal spellings.
         */
        private static Set<String> consolidate(Set<String> members, GroupMemberType membersType) {
            if (Jenkins.getInstanceOrNull() == null) {
                // not set up, so just try to avoid gross breakage from ID strategy initialization
                return members;
            }
            TreeSet<String> set = new TreeSet<>(new CompositeIdStrategyComparator(membersType));
            if (members != null) {
                set.addAll(members);
            }
            return set;
        }

        private static int sign(int x) {
            return x < 0 ? -1 : x == 0 ? 0 : 1;
        }

        @Override
        public int compare(String o1, String o2) {
            switch (membersType) {
                case ALL:
                    int rv1 = user.compare(o1, o2);
                    int rv2 = group.compare(o1, o2);
                    // For ALL, both strategies must agree to give 0. Otherwise the user result
                    // decides the sign and the group result breaks a user tie. Example: "Bob"
                    // against "bob" with case-insensitive users and case-sensitive groups gives
                    // 0*2 + sign(negative) = -1, so both spellings are kept.
                    return rv1 == 0 && rv2 == 0 ? 0 : sign(rv1)*2+sign(rv2);
                case USER:
                    return user.compare(o1, o2);
                case SERVICE_ACCOUNT:
                    // Service-account names compare as plain strings, case-sensitively.
                    return o1.compareTo(o2);
                default:
                    // GROUP, and any other type, uses the group strategy.
                    return group.compare(o1, o2);
            }
        }

    }

    /**
     * Caches the hash of the name's key under the group ID strategy, together with the name and
     * the strategy object it was computed for.
     */
    private static class HashCache {
        private final int code;
        private final String name;
        private final IdStrategy strategy;

        private HashCache(String name) {
            this.name = name;
            this.strategy = strategy();
            // keyFor normalises the name, so under a case-insensitive strategy "Ops" and "ops" get
            // the same hash, which equals needs because it compares hashes first.
            code = name == null ? 0 : strategy.keyFor(name).hashCode();
        }

        private static IdStrategy strategy() {
            Jenkins jenkins = Jenkins.getInstanceOrNull();
            // Without a running Jenkins, the case-sensitive strategy from GroupContainerMixIn is
            // used.
            return jenkins == null ? GroupContainerMixIn.CASE_SENSITIVE : jenkins.getSecurityRealm().getGroupIdStrategy();
        }

        private boolean validFor(String name) {
            // The cache is valid only for the same name and the identical strategy object; any
            // other strategy object forces a recompute.
            return StringUtils.equals(name, this.name) && strategy == strategy();
        }
    }
}
