/* Stand-in node (librek-noded.so): one part of the node, registering its views, commands and routes. */
package com.garvora.chat.node;

interface NodePart {
    void attach(Node node);
}
