/*
 * Stand-in for the operator login SDK: the token answer type, used only as a type argument.
 */
package com.telenor.connect.id;

public class ConnectTokensTO {
}
