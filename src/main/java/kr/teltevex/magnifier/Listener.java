package kr.teltevex.magnifier;

/**
 * Has no members; scheduleAutoFocus expects the concrete instance to be a MagnifierHolder.
 */
public abstract class Listener {
}
