// Stand-in for Jenkins core (hudson.Plugin): only the members this plug-in and its launcher use.
package hudson;

import hudson.model.Descriptor;
import hudson.model.Saveable;
import hudson.model.listeners.SaveableListener;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

/**
 * The object a plug-in keeps its global state in, saved as {@code JENKINS_HOME/<short name>.xml}.
 */
public abstract class Plugin implements Saveable {
    transient PluginWrapper wrapper;

    protected Plugin() {
    }

    /**
     * Called when the global configuration form is submitted; does nothing here.
     */
    public void configure(StaplerRequest req, JSONObject formData) throws IOException, ServletException,
            Descriptor.FormException {
    }

    /**
     * Fills this object from its file, if there is one.
     */
    public synchronized void load() throws IOException {
        XmlFile xml = getConfigXml();
        if (xml.exists()) {
            xml.unmarshal(this);
        }
    }

    /**
     * Writes this object to its file, unless a {@link BulkChange} on it is open.
     */
    @Override
    public synchronized void save() throws IOException {
        if (BulkChange.contains(this)) {
            return;
        }
        XmlFile xml = getConfigXml();
        xml.write(this);
        SaveableListener.fireOnChange(this, xml);
    }

    private XmlFile getConfigXml() {
        return new XmlFile(new File(Jenkins.get().getRootDir(), wrapper.getShortName() + ".xml"));
    }
}
