package com.zalriria.tvgame.entity;

import java.io.Serializable;

/**
 * A ZTC ad item that the game hands between its views (put in their Bundles as "ztcItem").
 */
public class ZTCItem implements Serializable {
}
