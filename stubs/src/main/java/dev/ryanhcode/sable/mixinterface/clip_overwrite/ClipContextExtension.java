// Stand-in for Sable's ClipContextExtension (Sable cannot be had here): the flags that Sable's mixin
// adds to ClipContext; the stand-in ClipContext implements them and Level.clip reads them.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

public interface ClipContextExtension {

    /** Sub-levels the predicate accepts are not traced; {@code null} ignores none. */
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);

    /** A do-not-project clip sees the level's own blocks only. */
    void sable$setDoNotProject(boolean doNotProject);

    void sable$setIgnoredSubLevel(SubLevel subLevel);
}
