// Stand-in for Sable's ClipContextExtension: only the members this project calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;


public interface ClipContextExtension {
    void sable$setDoNotProject(boolean doNotProject);
}
