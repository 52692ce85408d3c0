/*
 * Adds no members of its own and inherits everything from DefaultHomeLauncher as a separate type.
 */
package me.pie.launchers;

public class SamsungHomeLauncher extends DefaultHomeLauncher  {}
