package com.nokia.mid.appl.bckg.stages;

/**
 * A player that is a person; saved games write it as type 0.
 */
public interface BasicStage {
}
