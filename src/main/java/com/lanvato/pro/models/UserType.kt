/*
 * The two account kinds a profile can have; UserProfile defaults to PARTICULIER.
 */
package com.lanvato.pro.models

enum class UserType {
    PARTICULIER,
    BOUTIQUE
}
