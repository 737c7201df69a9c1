/*
 * A member-less class whose only constructor is private.
 */
package com.cyrodex.fia.services

class Companion private constructor()
