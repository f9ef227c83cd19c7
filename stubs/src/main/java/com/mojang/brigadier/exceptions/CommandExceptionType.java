// Stand-in for Brigadier's CommandExceptionType: only the members this project calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
