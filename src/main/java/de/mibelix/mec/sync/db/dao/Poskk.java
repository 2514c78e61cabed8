package de.mibelix.mec.sync.db.dao;

import de.mibelix.mec.models.RgPos;

/**
 * A courier price line of an order; addSub "-" subtracts its value from the sum, any other adds.
 */
public class Poskk extends RgPos {
}
