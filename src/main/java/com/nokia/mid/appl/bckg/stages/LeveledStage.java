package com.nokia.mid.appl.bckg.stages;

/**
 * A player that is the phone at a level; saved games write it as type 1 with the level.
 */
public interface LeveledStage {
}
