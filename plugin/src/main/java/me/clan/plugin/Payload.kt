/*
 * Holds only a compile-time constant for the schema version.
 */
package me.clan.plugin

const val SCHEMA_VERSION = 1
