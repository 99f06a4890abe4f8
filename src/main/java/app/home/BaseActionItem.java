/*
 * Abstract base type with no members; subclasses supply all behavior.
 */
package app.home;

public abstract class BaseActionItem {}
