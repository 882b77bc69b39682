/*
 * Names the kind of statistic that has just been updated during a build.
 */
package com.selrobex.drasator.index.statistics;

public enum  StatisticsUpdateEvent {
	CharacteristicSets,
	ChainStatistics,
	PropertyStatistics,
	TriplePatternStatistics,
	ContextStatistics,
	GeneralStatistics,
	DataSize,
	IndexSize
}
