// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

public interface Robj_interface_BASICVerVirtualPG extends Robj_interface_VerBranch
{
    Robj_interface_RJiPGIndex getIndex();
}
