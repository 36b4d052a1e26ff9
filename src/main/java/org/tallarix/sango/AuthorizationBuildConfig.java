/*
 * Compile-time switches deciding whether the activity builds its authorization and mod helpers.
 */
package org.tallarix.sango;

final class AuthorizationBuildConfig {
    static final boolean ENABLED = true;
    static final boolean MOD_MANAGEMENT = true;
}
