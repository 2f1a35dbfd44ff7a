package nectar.plugins.rbac.groups;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import hudson.cli.declarative.OptionHandlerExtension;

import jenkins.model.Jenkins;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.spi.Parameters;
import org.kohsuke.args4j.spi.Setter;

/**
 * A CLI argument naming a group container: {@code root} or the full name of a
 * folder.
 * 
 */
public final class GroupContainerReference {

	private final String path;

	public GroupContainerReference(String path) {
		this.path = path;
	}

	/**
	 * The container named by this argument.
	 * 
	 * @return the root container, or the container of the folder.
	 * @throws IllegalArgumentException if there is no such folder
	 */
	public GroupContainer<?> get() {
		// The literal root always means the root container, so a top-level folder named root
		// cannot be picked here.
		if ("root".equals(path)) {
			return RootProxyGroupContainer.getInstance();
		}
		// Also null when the item is not a folder or the caller cannot see it.
		final AbstractFolder<?> folder = Jenkins.get().getItemByFullName(path, AbstractFolder.class);
		if (folder == null) {
			throw new IllegalArgumentException("No such folder: " + path);
		}
		// Can throw UncheckedIOException if the folder's group file cannot be read.
		return GroupContainerLocator.locate(folder);
	}

	/**
	 * Reads a {@link GroupContainerReference} from the command line.
	 */
	@OptionHandlerExtension
	public static class Handler extends OptionHandler<GroupContainerReference> {

		/**
		 * Only for the extension index, which wants a public no-argument
		 * constructor; args4j uses the other one.
		 */
		public Handler() {
			super(null, null, null);
		}

		public Handler(CmdLineParser parser, OptionDef option, Setter<? super GroupContainerReference> setter) {
			super(parser, option, setter);
		}

		@Override
		public int parseArguments(Parameters params) throws CmdLineException {
			// Takes exactly one token, the container name, and reports one argument used.
			setter.addValue(new GroupContainerReference(params.getParameter(0)));
			return 1;
		}

		@Override
		public String getDefaultMetaVariable() {
			// The placeholder shown for this argument in CLI usage text.
			return "CONTAINER";
		}

	}

}
