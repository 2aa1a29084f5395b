// Plain stand-in for Facebook Login: the answer to a Graph request (its object goes to the callback).
package com.facebook;

public class GraphResponse {
    GraphResponse() {}
}
