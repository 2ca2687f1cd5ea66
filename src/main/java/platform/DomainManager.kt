/*
 * Mutable host used to build both page and API URLs.
 */
package platform

object DomainManager {
    var currentDomain: String = "openvision.example"
}
