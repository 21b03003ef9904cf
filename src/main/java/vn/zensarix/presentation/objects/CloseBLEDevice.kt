package vn.zensarix.presentation.objects

// event close device ble
class CloseBLEDevice
