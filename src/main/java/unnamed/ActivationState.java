/*
 * Four activation levels: inactive, application, user and active user.
 */
package unnamed;

public enum ActivationState {
    INACTIVE,
    APPLICATION,
    USER,
    ACTIVE_USER
}
