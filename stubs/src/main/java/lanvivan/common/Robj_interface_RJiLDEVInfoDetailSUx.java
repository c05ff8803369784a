// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

public interface Robj_interface_RJiLDEVInfoDetailSUx extends Robj_interface_RJiLDEVInfoDetailEUx, Robj_interface_RJiLDEVInfoDetailEx, Robj_interface_RJiLDEVInfoDetailSx, Robj_interface_RJiLDEVInfoDetailUx
{
}
