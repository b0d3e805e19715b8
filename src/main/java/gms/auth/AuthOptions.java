/*
 * Empty ApiOptions implementation; it adds no settings or behavior.
 */
package gms.auth;

import options.ApiOptions;

public final class AuthOptions implements ApiOptions {
}
