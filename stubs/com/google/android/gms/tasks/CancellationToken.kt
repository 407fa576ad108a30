// Stand-in for Play services' CancellationToken: nothing here cancels a request.
package com.google.android.gms.tasks

abstract class CancellationToken
