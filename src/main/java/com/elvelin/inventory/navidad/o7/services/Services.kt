package com.elvelin.inventory.navidad.o7.services

// Services of the host app that AppServices carries; handed in by the SDK's caller.

interface PersistenceService

interface LegislationService

interface AdProviderService

interface AppContextService
