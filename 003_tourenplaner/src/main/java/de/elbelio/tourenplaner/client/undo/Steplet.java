package de.elbelio.tourenplaner.client.undo;

/**
 * a single change to a day that can be undone and redone
 *
 * @param <R> result type of the initial 'act' 
 */
interface Steplet<R> extends Act<R>, Unact {}
