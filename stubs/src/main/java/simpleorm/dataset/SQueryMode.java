// Stand-in for the small part of SimpleORM's query modes the module uses: written from the module's calls; not the platform's code.
package simpleorm.dataset;

public enum SQueryMode {
    SREAD_ONLY, SFOR_UPDATE
}
