// This project's replacement of the array's RMI client library type: only the members the project calls.
package lanvivan.common;

import java.io.Serializable;

public interface Robj_interface_DISKgetLDEVCapacity2 extends Serializable
{
    long getLMFExternalAllocCapa();

    long getLMFExternalFreeCapa();

    long getLMFExternalPoolCapa();

    long getLMFExternalReservedCapa();

    long getLMFInternalAllocCapa();

    long getLMFInternalFreeCapa();

    long getLMFInternalPoolCapa();

    long getLMFInternalReservedCapa();

    long getLOpenExternalAllocCapa();

    long getLOpenExternalFreeCapa();

    long getLOpenExternalPoolCapa();

    long getLOpenExternalReservedCapa();

    long getLOpenExternalUnallocCapa();

    long getLOpenInternalAllocCapa();

    long getLOpenInternalFreeCapa();

    long getLOpenInternalPoolCapa();

    long getLOpenInternalReservedCapa();

    long getLOpenInternalUnallocCapa();

    int getNMFDpAllocCapa();

    int getNMFDpAllocCnt();

    int getNMFDpReservedCapa();

    int getNMFDpReservedCnt();

    int getNMFExternalAllocCnt();

    int getNMFExternalPoolCnt();

    int getNMFExternalReservedCnt();

    int getNMFInternalAllocCnt();

    int getNMFInternalPoolCnt();

    int getNMFInternalReservedCnt();

    int getNMFVOtherAllocCapa();

    int getNMFVOtherAllocCnt();

    int getNMFVOtherReservedCapa();

    int getNMFVOtherReservedCnt();

    int getNMFVvolAllocCnt();

    int getNMFVvolReservedCnt();

    int getNOpenDpAllocCapa();

    int getNOpenDpAllocCnt();

    int getNOpenDpReservedCapa();

    int getNOpenDpReservedCnt();

    int getNOpenDpUnallocCapa();

    int getNOpenDpUnallocCnt();

    int getNOpenExternalAllocCnt();

    int getNOpenExternalPoolCnt();

    int getNOpenExternalReservedCnt();

    int getNOpenExternalUnallocCnt();

    int getNOpenInternalAllocCnt();

    int getNOpenInternalPoolCnt();

    int getNOpenInternalReservedCnt();

    int getNOpenInternalUnallocCnt();

    int getNOpenVOtherAllocCapa();

    int getNOpenVOtherAllocCnt();

    int getNOpenVOtherReservedCapa();

    int getNOpenVOtherReservedCnt();

    int getNOpenVOtherUnallocCapa();

    int getNOpenVOtherUnallocCnt();

    int getNOpenVvolAllocCnt();

    int getNOpenVvolReservedCnt();

    int getNOpenVvolUnallocCnt();

    int getNVvolCnt();
}
