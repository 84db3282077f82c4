/*
 * Adds no fields or methods; its fixed serialVersionUID and the Serializable mark are all that
 * subclasses inherit from it.
 */
package com.elritia.br.data;

import java.io.Serializable;

/**
 * Base of every entry that ListViewAdapter shows (CatData, CategoryData, RadioData and
 * JMTable.JMInfo). Each row builder casts the entry back to the type it expects. Serializable,
 * because entries travel in bundles and intents.
 */
public class ListViewItemData implements Serializable {

	private static final long serialVersionUID = 1L;

}
